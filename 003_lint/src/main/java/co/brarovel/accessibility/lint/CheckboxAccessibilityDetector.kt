/*
 * Android Lint XML scanner that checks layout resources for checkbox accessibility problems. Lint
 * calls visitElement for each tag in the applicable list. Checkbox tags get a per-element check of
 * their state and label attributes. Layout tags are scanned for direct checkbox children, and when
 * there are two or more the detector derives a group label, checks how that label reaches
 * TalkBack, and flags repeated checkbox labels. Every check reads plain Android-namespace
 * attribute strings, and each finding is reported through one of the five Issue objects in the
 * companion; no state is kept between visits.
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
 * Detector for checking checkbox accessibility requirements:
 * 1. Individual checkboxes must communicate their checked/unchecked state
 * 2. Groups of checkboxes must have a common group label plus unique labels for each checkbox
 */
class CheckboxAccessibilityDetector : Detector(), XmlScanner {

    /**
     * All five issues share this class as their implementation and RESOURCE_FILE_SCOPE, so the
     * detector sees one resource file at a time and cannot relate elements across files.
     */
    companion object {
        /**
         * Raised for a single checkbox when it has no android:checked value and no state word in
         * its contentDescription.
         */
        val ISSUE_CHECKBOX_MISSING_STATE = Issue.create(
            id = "CheckboxMissingState",
            briefDescription = "Checkbox missing state information",
            explanation = """
                Checkboxes must communicate their checked/unchecked state to TalkBack and other accessibility services.
                This is essential for users to understand the current state of the control.
                
                Use android:checked attribute to set the initial state, or include state information 
                in the android:contentDescription (e.g., "Option A, checked").
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                CheckboxAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Raised for a single checkbox when both android:text and android:contentDescription are
         * empty or absent.
         */
        val ISSUE_CHECKBOX_MISSING_LABEL = Issue.create(
            id = "CheckboxMissingLabel",
            briefDescription = "Checkbox missing accessible label",
            explanation = """
                Checkboxes must have accessible labels that describe their purpose.
                Use android:text for visible labels or android:contentDescription for accessibility-only labels.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                CheckboxAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Raised on the container, once per container, when getGroupLabel returns an empty string
         * for a group of two or more checkboxes.
         */
        val ISSUE_CHECKBOX_GROUP_MISSING_LABEL = Issue.create(
            id = "CheckboxGroupMissingLabel",
            briefDescription = "Checkbox group missing accessibility label",
            explanation = """
                Groups of checkboxes must provide a common group label that describes the purpose of the group,
                in addition to unique labels for each individual checkbox.
                
                Add android:contentDescription to the container element or include a TextView that describes 
                the group's purpose (e.g., "Select your interests:").
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                CheckboxAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Raised on each repeated checkbox rather than on the container, so one group can produce
         * several reports.
         */
        val ISSUE_CHECKBOX_DUPLICATE_LABEL = Issue.create(
            id = "CheckboxDuplicateLabel",
            briefDescription = "Checkbox has duplicate label in group",
            explanation = """
                Each checkbox in a group must have a unique label. Duplicate labels make it impossible 
                for users to distinguish between different options.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                CheckboxAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        /**
         * Lower priority (5) than the other four issues. It is only evaluated when a group label
         * was found, so a container never gets both this issue and
         * ISSUE_CHECKBOX_GROUP_MISSING_LABEL.
         */
        val ISSUE_CHECKBOX_GROUP_LEGEND_NOT_COMMUNICATED = Issue.create(
            id = "CheckboxGroupLegendNotCommunicated",
            briefDescription = "Checkbox group legend text not communicated to TalkBack",
            explanation = """
                Checkboxes inside a group must communicate legend text to TalkBack users so they 
                understand the purpose and context of the checkbox group.
                
                Ensure the group legend is accessible through one of these methods:
                1. Use android:accessibilityHeading="true" on a TextView that describes the group
                2. Make the container focusable with android:focusable="true" and provide android:contentDescription
                3. Include group context in individual checkbox contentDescription attributes
                
                Example with heading:
                <TextView android:text="Select your interests:" android:accessibilityHeading="true" />
                
                Example with focusable container:
                <LinearLayout android:focusable="true" android:contentDescription="Select your interests">
                
                Example with individual context:
                <CheckBox android:contentDescription="Interests: Sports, checked" />
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                CheckboxAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Lint only calls visitElement for tags in this list. Tags are compared as written in the XML,
     * so the fully qualified AndroidX and Material names must be listed alongside the short
     * framework names.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "CheckBox",
            "androidx.appcompat.widget.AppCompatCheckBox",
            "com.google.android.material.checkbox.MaterialCheckBox",
            "LinearLayout",
            "androidx.constraintlayout.widget.ConstraintLayout",
            "RelativeLayout"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        val tagName = element.tagName

        // The checkbox and container tag sets do not overlap, so each visited element runs at most
        // one of the two checks.
        if (isCheckboxElement(tagName)) {
            checkCheckboxState(context, element)
        } else if (isContainerElement(tagName)) {
            checkCheckboxGroup(context, element)
        }
    }

    private fun checkCheckboxState(context: XmlContext, element: Element) {
        // getAttributeNS returns an empty string rather than null for an absent attribute, which
        // is why every test below uses isEmpty or isNotEmpty.
        val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        
        // Skip if element is marked as not important for accessibility
        val importantForAccessibility = element.getAttributeNS(ANDROID_NS, "importantForAccessibility")
        // Only the exact value "no" skips the element; any other value, such as "auto", still gets
        // both checks.
        if (importantForAccessibility == "no") {
            return
        }

        var hasStateInfo = false
        val hasLabel: Boolean

        // Check for android:checked attribute
        val checked = element.getAttributeNS(ANDROID_NS, "checked")
        // Any non-empty value counts, so android:checked="false" satisfies the rule just as "true"
        // does; only the attribute's presence matters.
        if (checked.isNotEmpty()) {
            hasStateInfo = true
        }

        // Check for android:text attribute (visible label)
        val text = element.getAttributeNS(ANDROID_NS, "text")
        val contentDescription = element.getAttributeNS(ANDROID_NS, "contentDescription")
        // Either attribute being non-empty gives a label. The order only matters for readability,
        // since both branches return true.
        hasLabel = when {
            text.isNotEmpty() -> true
            contentDescription.isNotEmpty() -> true
            else -> false
        }

        // contentDescription that mentions the state also counts as state info
        if (contentDescription.contains("checked", ignoreCase = true) ||
            contentDescription.contains("unchecked", ignoreCase = true) ||
            contentDescription.contains("selected", ignoreCase = true) ||
            contentDescription.contains("unselected", ignoreCase = true)) {
            // The match is a case-insensitive substring test. "Option A, checked" and "Unselected
            // item" both qualify, and so does any longer word containing one of these, such as
            // "rechecked".
            hasStateInfo = true
        }

        // Report issues
        if (!hasStateInfo) {
            // The state and label reports are independent, so a checkbox with no attributes at all
            // receives two warnings at the same location.
            context.report(
                ISSUE_CHECKBOX_MISSING_STATE,
                element,
                context.getElementLocation(element),
                "Checkbox must communicate its checked/unchecked state. Use android:checked attribute or include state information in android:contentDescription."
            )
        }

        if (!hasLabel) {
            context.report(
                ISSUE_CHECKBOX_MISSING_LABEL,
                element,
                context.getElementLocation(element),
                "Checkbox must have a label. Use android:text or android:contentDescription to provide a meaningful label."
            )
        }
    }

    /**
     * Only direct checkbox children are counted. Checkboxes nested inside an inner layout are
     * handled when lint visits that inner container, provided its tag is in the applicable list.
     */
    private fun checkCheckboxGroup(context: XmlContext, element: Element) {
        val checkboxes = findCheckboxChildren(element)
        
        // Only check if there are multiple checkboxes (a group)
        if (checkboxes.size > 1) {
            // The same label string drives both the missing-label decision here and the keyword
            // match in containsGroupContext.
            val groupLabel = getGroupLabel(element)
            
            if (groupLabel.isEmpty()) {
                context.report(
                    ISSUE_CHECKBOX_GROUP_MISSING_LABEL,
                    element,
                    context.getElementLocation(element),
                    "Group of ${checkboxes.size} checkboxes is missing a common group label. Add android:contentDescription to the container or include a TextView with the group purpose."
                )
            } else {
                // Check if group legend text is properly communicated to TalkBack users
                checkCheckboxGroupLegendCommunication(context, element, checkboxes, groupLabel)
            }

            // Check for duplicate labels within the group
            val labels = mutableSetOf<String>()
            // This check runs whether or not a group label was found. The first occurrence of a
            // label goes into the set and each later repeat is reported. Comparison is exact and
            // case-sensitive, so "Sports" and "sports" are distinct. Two unlabeled checkboxes both
            // map to "", so the second is flagged with label ''.
            checkboxes.forEach { checkbox ->
                val label = getCheckboxLabel(checkbox)
                if (labels.contains(label)) {
                    context.report(
                        ISSUE_CHECKBOX_DUPLICATE_LABEL,
                        checkbox,
                        context.getElementLocation(checkbox),
                        "Checkbox has duplicate label '$label'. Each checkbox in a group must have a unique label."
                    )
                } else {
                    labels.add(label)
                }
            }
        }
    }

    /**
     * Checks if the group legend text is properly communicated to TalkBack users.
     * 
     * The group legend can be communicated through:
     * 1. A container with contentDescription that is focusable or marked as a heading
     * 2. A legend TextView with text or contentDescription and heading semantics
     * 3. Individual checkbox contentDescription that includes group context
     */
    private fun checkCheckboxGroupLegendCommunication(
        context: XmlContext,
        containerElement: Element,
        checkboxes: List<Element>,
        groupLabel: String
    ) {
        val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        
        // Check if container has contentDescription
        val containerContentDescription = containerElement.getAttributeNS(ANDROID_NS, "contentDescription")
        // On its own, a container contentDescription is not enough; it only counts together with
        // hasAccessibilityFocus in the combined condition below.
        val hasContainerContentDescription = containerContentDescription.isNotEmpty()
        
        // Check if container is focusable or a heading
        val importantForAccessibility = containerElement.getAttributeNS(ANDROID_NS, "importantForAccessibility")
        val focusable = containerElement.getAttributeNS(ANDROID_NS, "focusable")
        // True when importantForAccessibility is anything but "no" and either focusable or
        // accessibilityHeading is the literal string "true". A resource reference such as
        // "@bool/x" does not match.
        val hasAccessibilityFocus = containerElement.getAttributeNS(ANDROID_NS, "accessibilityHeading").let { heading ->
            importantForAccessibility != "no" && (focusable == "true" || heading == "true")
        }
        
        // Check if there's a TextView that can serve as a proper heading
        val legendTextView = findLegendTextView(containerElement)
        // findLegendTextView only returns TextViews with non-empty text, so here the deciding
        // factor is accessibilityHeading="true". A null legend yields false.
        val hasProperLegendTextView = legendTextView?.let { textView ->
            val legendText = textView.getAttributeNS(ANDROID_NS, "text")
            val legendContentDesc = textView.getAttributeNS(ANDROID_NS, "contentDescription")
            val hasHeadingSemantics = textView.getAttributeNS(ANDROID_NS, "accessibilityHeading") == "true"
            (legendText.isNotEmpty() || legendContentDesc.isNotEmpty()) && hasHeadingSemantics
        } ?: false
        
        // Check if any checkbox has contentDescription that includes group context
        val hasCheckboxWithGroupContext = checkboxes.any { checkbox ->
            val checkboxContentDesc = checkbox.getAttributeNS(ANDROID_NS, "contentDescription")
            // Example: group label "Select your interests:" and checkbox description "Interests:
            // Sports" share the word "interests:", so this evaluates to true and the warning is
            // suppressed.
            checkboxContentDesc.isNotEmpty() && containsGroupContext(checkboxContentDesc, groupLabel)
        }
        
        // Report issue if group legend is not properly communicated
        val hasProperLegendCommunication = (hasContainerContentDescription && hasAccessibilityFocus) ||
                                          hasProperLegendTextView || 
                                          hasCheckboxWithGroupContext
        
        // Any one of the three routes suppresses the report: a focusable or heading container with
        // a contentDescription, a heading legend TextView, or one checkbox whose description
        // shares a word with the group label.
        if (!hasProperLegendCommunication) {
            context.report(
                ISSUE_CHECKBOX_GROUP_LEGEND_NOT_COMMUNICATED,
                containerElement,
                context.getElementLocation(containerElement),
                "Checkbox group legend text is not properly communicated to TalkBack users. Ensure the group purpose is accessible by: 1) Setting android:accessibilityHeading=\"true\" on the legend TextView, 2) Making the container focusable with android:focusable=\"true\" and android:contentDescription, or 3) Including group context in individual checkbox contentDescription attributes."
            )
        }
    }

    /**
     * Finds a TextView in the container that can serve as the legend for the checkbox group
     */
    private fun findLegendTextView(containerElement: Element): Element? {
        val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        
        // Look for TextView elements that could be group legends
        val children = containerElement.childNodes
        // childNodes includes text and comment nodes, so the nodeType check must come before the
        // cast to Element.
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE) {
                val element = child as Element
                val tagName = element.tagName
                
                if (isTextViewElement(tagName)) {
                    // Check if this TextView is positioned as a legend (first TextView child or has descriptive text)
                    val text = element.getAttributeNS(ANDROID_NS, "text")
                    // The first qualifying TextView in document order is returned, even if a later
                    // one has heading semantics. "Toppings:" qualifies through the trailing colon,
                    // and "SELECT ONE" qualifies after lowercasing. Any other text qualifies only
                    // if it is the first TextView before all checkboxes.
                    if (text.isNotEmpty() && (text.endsWith(":") || 
                                             text.lowercase().contains("select") || 
                                             text.lowercase().contains("choose") ||
                                             text.lowercase().contains("pick") ||
                                             isFirstTextViewChild(containerElement, element))) {
                        return element
                    }
                }
            }
        }
        // Null when no direct TextView child has qualifying text; the caller then treats the
        // legend route as failed.
        return null
    }
    
    /**
     * Tag names are matched exactly, so subclasses or other custom TextView tags are not
     * recognised as legends.
     */
    private fun isTextViewElement(tagName: String): Boolean {
        return tagName == "TextView" ||
               tagName == "androidx.appcompat.widget.AppCompatTextView" ||
               tagName == "com.google.android.material.textview.MaterialTextView"
    }
    
    /**
     * Checks if the TextView is the first TextView child in the container, before any checkbox
     */
    private fun isFirstTextViewChild(parent: Element, textView: Element): Boolean {
        // Scans children in document order and stops at the first element that is either a
        // TextView or a checkbox.
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE) {
                val element = child as Element
                val tagName = element.tagName
                
                // Example: for children [ImageView, TextView A, CheckBox, TextView B], the method
                // returns true for A. For B it returns false, because A is reached first and is
                // not B. A checkbox that comes before any TextView makes the result false for all
                // TextViews.
                when {
                    isTextViewElement(tagName) -> return element == textView
                    isCheckboxElement(tagName) -> return false
                }
            }
        }
        // Reached only when the parent has no TextView or checkbox element children.
        return false
    }
    
    /**
     * Checks if checkbox contentDescription contains group context information
     */
    private fun containsGroupContext(checkboxContentDesc: String, groupLabel: String): Boolean {
        // Both strings are lowercased, so the match ignores case.
        val checkboxDesc = checkboxContentDesc.lowercase()
        val group = groupLabel.lowercase()
        
        // Check if checkbox content description includes group-related keywords
        val groupWords = group.split(" ").filter { it.length > 2 }
        // Words are split on single spaces only, and punctuation stays attached. "Select your
        // interests:" yields "select", "your" and "interests:", all longer than two characters. A
        // description containing "select" anywhere, even inside a longer word, then matches.
        return groupWords.any { word -> checkboxDesc.contains(word) }
    }

    /**
     * The same three tags appear in getApplicableElements. The per-checkbox check, group detection
     * and isFirstTextViewChild all depend on this list.
     */
    private fun isCheckboxElement(tagName: String): Boolean {
        return tagName == "CheckBox" ||
               tagName == "androidx.appcompat.widget.AppCompatCheckBox" ||
               tagName == "com.google.android.material.checkbox.MaterialCheckBox"
    }

    /**
     * RadioGroup is accepted here in addition to the three layouts, but it reaches this check only
     * if lint visits that tag.
     */
    private fun isContainerElement(tagName: String): Boolean {
        return tagName == "LinearLayout" ||
               tagName == "androidx.constraintlayout.widget.ConstraintLayout" ||
               tagName == "RelativeLayout" ||
               tagName == "RadioGroup"
    }

    /**
     * Document order is preserved, which decides which duplicate is treated as the first
     * occurrence and which ones are reported.
     */
    private fun findCheckboxChildren(element: Element): List<Element> {
        val checkboxes = mutableListOf<Element>()
        val children = element.childNodes
        
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE) {
                val childElement = child as Element
                val tagName = childElement.tagName
                
                if (isCheckboxElement(tagName)) {
                    checkboxes.add(childElement)
                }
            }
        }
        
        return checkboxes
    }

    /**
     * Priority is the container's own contentDescription first, then the first eligible direct
     * child that has text or a contentDescription.
     */
    private fun getGroupLabel(element: Element): String {
        val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        
        // First check contentDescription of the group
        val contentDescription = element.getAttributeNS(ANDROID_NS, "contentDescription")
        // When this returns, child TextViews are never consulted, so the label used for keyword
        // matching is the container description.
        if (contentDescription.isNotEmpty()) {
            return contentDescription
        }

        // Look for a TextView that might serve as the group label
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE) {
                val childElement = child as Element
                // Child layouts are eligible too, but only their own text or contentDescription
                // attributes are read, not their descendants. For each eligible child, text is
                // checked before contentDescription.
                if (childElement.tagName == "TextView" || 
                    childElement.tagName == "androidx.appcompat.widget.AppCompatTextView" ||
                    childElement.tagName == "LinearLayout" ||
                    childElement.tagName == "androidx.constraintlayout.widget.ConstraintLayout" ||
                    childElement.tagName == "RelativeLayout") {
                    
                    val text = childElement.getAttributeNS(ANDROID_NS, "text")
                    if (text.isNotEmpty()) {
                        return text
                    }
                    
                    val contentDesc = childElement.getAttributeNS(ANDROID_NS, "contentDescription")
                    if (contentDesc.isNotEmpty()) {
                        return contentDesc
                    }
                }
            }
        }
        
        // An empty string means no group label; checkCheckboxGroup reports that as a missing label
        // and skips the legend check.
        return ""
    }

    /**
     * Produces the key for duplicate detection: text if present, otherwise contentDescription.
     */
    private fun getCheckboxLabel(element: Element): String {
        val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        
        // Check android:text first
        val text = element.getAttributeNS(ANDROID_NS, "text")
        if (text.isNotEmpty()) {
            return text
        }
        
        // Then check contentDescription
        val contentDescription = element.getAttributeNS(ANDROID_NS, "contentDescription")
        if (contentDescription.isNotEmpty()) {
            return contentDescription
        }
        
        // Unlabeled checkboxes all share this empty key, so any second unlabeled checkbox in a
        // group counts as a duplicate.
        return ""
    }
}
