/*
 * Checks layout XML for radio buttons and RadioGroup elements and reports accessibility warnings
 * about them. Lint calls visitElement for each tag that getApplicableElements lists, and
 * visitElement sends button tags to the per-button checks and RadioGroup tags to the group checks.
 * Button checks read the element's own android attributes and walk up its ancestors, while group
 * checks read the group's direct children and its earlier siblings. The seven Issue objects in the
 * companion are the only shared state, and the detector keeps no fields between visits, so the
 * order in which lint visits buttons and groups has no effect on the reports.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Lint detector for RadioButton accessibility requirements.
 *
 * Radio buttons must have a label and communicate their selected state.
 * Radio groups must have a group label, unique option labels and a default selection.
 */
class RadioButtonAccessibilityDetector : Detector(), XmlScanner {

    /**
     * Every issue here uses the same Implementation and the resource-file scope, so this one
     * detector raises all seven, and each visit is judged from a single layout file.
     */
    companion object {
        /**
         * Raised by checkRadioButtonAccessibility when neither the checked attribute nor a state
         * word in contentDescription is found.
         */
        val ISSUE_RADIO_BUTTON_MISSING_STATE = Issue.create(
            id = "RadioButtonMissingState",
            briefDescription = "Radio button missing state information",
            explanation = """
                Radio buttons must communicate selected state to accessibility services.
                This helps users understand which option is currently selected in the group.
                
                Use android:checked attribute to set the state, or include state information 
                in the android:contentDescription (e.g., "Option A, selected").
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_RADIO_BUTTON_MISSING_LABEL = Issue.create(
            id = "RadioButtonMissingLabel",
            briefDescription = "Radio button missing accessible label",
            explanation = """
                Radio buttons must have accessible labels that describe the option they represent.
                Use android:text for visible labels or android:contentDescription for accessibility-only labels.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Raised by checkRadioGroup only for non-empty groups, using the result of getGroupLabel.
         */
        val ISSUE_RADIO_GROUP_MISSING_LABEL = Issue.create(
            id = "RadioGroupMissingLabel",
            briefDescription = "RadioGroup missing common group label",
            explanation = """
                Radio button groups must provide a common group label that describes what the user is choosing between,
                in addition to unique labels for each individual radio button.
                
                Add android:contentDescription to the RadioGroup or include a TextView that describes 
                the group's purpose (e.g., "Select your preferred contact method:").
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Raised once for each later button whose label equals one already seen in the same group.
         */
        val ISSUE_RADIO_BUTTON_DUPLICATE_LABEL = Issue.create(
            id = "RadioButtonDuplicateLabel",
            briefDescription = "Radio button has duplicate label in group",
            explanation = """
                Each radio button in a group must have a unique label. Duplicate labels make it impossible 
                for users to distinguish between different options.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_RADIO_BUTTON_NOT_IN_GROUP = Issue.create(
            id = "RadioButtonNotInGroup",
            briefDescription = "Radio button not in RadioGroup",
            explanation = """
                Radio buttons should be placed inside a RadioGroup to ensure proper grouping behavior 
                and accessibility. RadioGroup provides automatic mutual exclusion and proper semantics.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Informational rather than a warning, and raising it stops every other group check for
         * that group.
         */
        val ISSUE_EMPTY_RADIO_GROUP = Issue.create(
            id = "EmptyRadioGroup",
            briefDescription = "RadioGroup contains no radio buttons",
            explanation = """
                RadioGroup should contain at least one RadioButton. Empty RadioGroups serve no purpose 
                and may confuse accessibility services.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Only a direct child with android:checked set to the literal "true" avoids this report.
         */
        val ISSUE_RADIO_GROUP_NO_SELECTION = Issue.create(
            id = "RadioGroupNoSelection",
            briefDescription = "RadioGroup has no default selection",
            explanation = """
                RadioGroup should have one option selected by default to provide a clear initial state.
                Set android:checked="true" on one of the RadioButtons to establish the default selection.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                RadioButtonAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Lint compares these names exactly against tag names, so the two fully qualified subclasses
     * must be listed in addition to RadioButton. Any other custom radio tag is not visited.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "RadioButton",
            "RadioGroup",
            "androidx.appcompat.widget.AppCompatRadioButton",
            "com.google.android.material.radiobutton.MaterialRadioButton"
        )
    }

    /**
     * Lint calls this once for each matching element. Button and group checks run on separate
     * visits and share no results.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        val tagName = element.tagName

        // A tag can match at most one branch, because no RadioGroup name is among the button
        // names.
        when {
            isRadioButtonElement(tagName) -> {
                checkRadioButtonAccessibility(context, element)
            }
            element.tagName == "RadioGroup" -> {
                checkRadioGroup(context, element)
            }
        }
    }

    /**
     * Can file up to three independent reports for one button: missing state, missing label and
     * not in a group.
     */
    private fun checkRadioButtonAccessibility(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Skip if explicitly excluded from accessibility
        val importantForAccessibility = element.getAttributeNS(androidNamespace, "importantForAccessibility")
        // Returning here also skips the RadioGroup ancestor check, so an excluded button is never
        // reported as ungrouped.
        if (importantForAccessibility == "no") {
            return
        }

        var hasStateInfo = false
        var hasLabel = false

        // Check for checked state attribute (XML initialization)
        val checked = element.getAttributeNS(androidNamespace, "checked")
        if (checked.isNotEmpty()) {
            hasStateInfo = true
        }

        // Check for text label
        val text = element.getAttributeNS(androidNamespace, "text")
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        
        // Either attribute counts as a label, but only contentDescription is searched for state
        // words. The search is a case-insensitive substring match, so "Option A, Selected" sets
        // both flags.
        if (text.isNotEmpty() || contentDescription.isNotEmpty()) {
            hasLabel = true
            
            // Check if contentDescription contains state information
            if (contentDescription.contains("selected", ignoreCase = true) ||
                contentDescription.contains("unselected", ignoreCase = true) ||
                contentDescription.contains("checked", ignoreCase = true) ||
                contentDescription.contains("unchecked", ignoreCase = true)) {
                hasStateInfo = true
            }
        }

        // Report missing state information
        if (!hasStateInfo) {
            context.report(
                ISSUE_RADIO_BUTTON_MISSING_STATE,
                element,
                context.getElementLocation(element),
                "Radio button must communicate its selected state. Use android:checked attribute or include state information in android:contentDescription."
            )
        }

        // Report missing label
        if (!hasLabel) {
            context.report(
                ISSUE_RADIO_BUTTON_MISSING_LABEL,
                element,
                context.getElementLocation(element),
                "Radio button must have a unique label. Use android:text or android:contentDescription to provide a meaningful label."
            )
        }

        // Check if radio button is inside a RadioGroup
        val radioGroup = findParentRadioGroup(element)
        // findParentRadioGroup searches every ancestor. A button inside a LinearLayout that sits
        // in a RadioGroup is therefore not reported here, even though checkRadioGroup counts only
        // direct children.
        if (radioGroup == null) {
            context.report(
                ISSUE_RADIO_BUTTON_NOT_IN_GROUP,
                element,
                context.getElementLocation(element),
                "Radio button should be placed inside a RadioGroup for proper grouping and accessibility."
            )
        }
    }

    /**
     * The order of checks matters: the empty check comes first, then the group label, then one
     * pass over the buttons that finds duplicates and the checked state, and last the default
     * selection.
     */
    private fun checkRadioGroup(context: XmlContext, element: Element) {
        val radioButtons = findRadioButtonChildren(element)
        
        // findRadioButtonChildren looks one level deep. A group whose buttons sit inside a nested
        // layout is treated as empty here.
        if (radioButtons.isEmpty()) {
            context.report(
                ISSUE_EMPTY_RADIO_GROUP,
                element,
                context.getElementLocation(element),
                "RadioGroup is empty. It should contain at least one RadioButton."
            )
            // This return skips the label, duplicate and selection checks, so an empty group gets
            // one informational report instead of also getting a missing-label or no-selection
            // warning.
            return
        }

        // Check if group has a descriptive label
        val groupLabel = getGroupLabel(element)
        if (groupLabel.isEmpty()) {
            context.report(
                ISSUE_RADIO_GROUP_MISSING_LABEL,
                element,
                context.getElementLocation(element),
                "RadioGroup is missing a common group label. Add android:contentDescription or include a TextView describing the group purpose."
            )
        }

        // Check for duplicate labels and collect checked state
        val labels = mutableSetOf<String>()
        // Set by any direct button child. Several checked buttons raise nothing here.
        var hasCheckedButton = false
        for (radioButton in radioButtons) {
            val label = getRadioButtonLabel(radioButton)
            val androidNamespace = "http://schemas.android.com/apk/res/android"
            val checked = radioButton.getAttributeNS(androidNamespace, "checked")
            
            if (checked == "true") {
                hasCheckedButton = true
            }
            
            // The first occurrence of a label is kept and later ones are reported. The comparison
            // is exact and case-sensitive: for labels "Yes", "No", "Yes", only the third button is
            // reported, while "Yes" and "yes" are treated as distinct.
            if (label in labels) {
                context.report(
                    ISSUE_RADIO_BUTTON_DUPLICATE_LABEL,
                    radioButton,
                    context.getElementLocation(radioButton),
                    "Radio button has duplicate label '$label'. Each radio button in a group must have a unique label."
                )
            } else {
                labels.add(label)
            }
        }

        // Check if group has a default selection
        if (!hasCheckedButton) {
            context.report(
                ISSUE_RADIO_GROUP_NO_SELECTION,
                element,
                context.getElementLocation(element),
                "RadioGroup should have one option selected by default. Set android:checked=\"true\" on one RadioButton."
            )
        }
    }

    /**
     * Matches only these three exact tag strings. Unqualified or other subclass names fall
     * through.
     */
    private fun isRadioButtonElement(tagName: String): Boolean {
        return tagName == "RadioButton" ||
                tagName == "androidx.appcompat.widget.AppCompatRadioButton" ||
                tagName == "com.google.android.material.radiobutton.MaterialRadioButton"
    }

    /**
     * Walks up through every ancestor and returns the nearest one whose tag is exactly RadioGroup.
     */
    private fun findParentRadioGroup(element: Element): Element? {
        var parent = element.parentNode
        // The Document node is not an Element, so the loop ends at the top of the tree and returns
        // null.
        while (parent != null && parent is Element) {
            if (parent.tagName == "RadioGroup") {
                return parent
            }
            parent = parent.parentNode
        }
        return null
    }

    /**
     * Collects direct children in document order. Order matters to the duplicate check, because
     * the first button keeps its label.
     */
    private fun findRadioButtonChildren(element: Element): List<Element> {
        val radioButtons = mutableListOf<Element>()
        val children = element.childNodes
        
        for (i in 0 until children.length) {
            val child = children.item(i)
            // Text, comment and whitespace nodes are skipped, so formatting in the XML does not
            // affect the result.
            if (child.nodeType == Node.ELEMENT_NODE) {
                val childElement = child as Element
                val tagName = childElement.tagName
                
                if (isRadioButtonElement(tagName)) {
                    radioButtons.add(childElement)
                }
            }
        }
        
        return radioButtons
    }

    /**
     * The group's own contentDescription wins. Otherwise the result is the text of the first
     * TextView or AppCompatTextView with non-empty text that comes before the group under the same
     * parent, and an empty string means no label.
     */
    private fun getGroupLabel(element: Element): String {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Check contentDescription first
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        if (contentDescription.isNotEmpty()) {
            return contentDescription
        }
        
        // Look for a sibling TextView that might serve as the group label
        val parent = element.parentNode
        // When the group is the root element, its parent is the Document rather than an Element,
        // so no siblings are searched and the result is "".
        if (parent is Element) {
            val siblings = parent.childNodes
            
            for (i in 0 until siblings.length) {
                val sibling = siblings.item(i)
                
                // Only siblings before this RadioGroup are considered
                if (sibling == element) {
                    // Reaching the group itself ends the scan, so a TextView placed after the
                    // group is never used. Any earlier TextView counts even if it is not adjacent:
                    // for TextView, Button, RadioGroup, the TextView's text is returned.
                    return ""
                }
                
                // Check for TextView before this RadioGroup
                if (sibling.nodeType == Node.ELEMENT_NODE) {
                    val siblingElement = sibling as Element
                    // Only these two exact tag names qualify. A MaterialTextView or any other
                    // label view is ignored.
                    if (siblingElement.tagName == "TextView" || 
                        siblingElement.tagName == "androidx.appcompat.widget.AppCompatTextView") {
                        val text = siblingElement.getAttributeNS(androidNamespace, "text")
                        if (text.isNotEmpty()) {
                            return text
                        }
                    }
                }
            }
        }
        
        return ""
    }

    /**
     * Returns text if present, otherwise contentDescription, otherwise an empty string. A button
     * with both attributes is compared by its text alone.
     */
    private fun getRadioButtonLabel(element: Element): String {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Try text first
        val text = element.getAttributeNS(androidNamespace, "text")
        if (text.isNotEmpty()) {
            return text
        }
        
        // Try contentDescription
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        if (contentDescription.isNotEmpty()) {
            return contentDescription
        }
        
        return ""
    }
}
