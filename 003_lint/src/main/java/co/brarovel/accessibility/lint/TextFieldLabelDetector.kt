/*
 * Flags text-input widgets in XML layouts whose labeling falls short, and reports one of six
 * issues. For each matched element, visitElement hands off to checkTextFieldLabel. It looks at a
 * TextInputLayout parent first and stops there. For other fields it weighs a labelFor association,
 * a contentDescription and a hint, then runs input-type checks for password, email and number
 * fields. The labelFor lookups walk the whole document depth first from its root element, matching
 * a TextView's labelFor against the field's id, so each such check scans the file again. The class
 * has no fields, so nothing carries over from one visited element to the next.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import org.w3c.dom.Element

class TextFieldLabelDetector : Detector(), XmlScanner {

    /**
     * Six issues share this detector class and the resource-file scope, so one pass over a layout
     * can raise any mix of them; each context.report call names the issue it raises.
     */
    companion object {
        /**
         * Raised when a TextView labels the field through labelFor but is gone or invisible, or
         * has an empty text attribute.
         */
        val ISSUE_TEXT_FIELD_LABEL_NOT_VISIBLE = Issue.create(
                id = "TextFieldLabelNotVisible",
                briefDescription = "Text field label is not visible",
                explanation = """
                    Text field has a programmatic label association, but the associated label is not visible to users.
                    Both sighted users and users of assistive technologies benefit from visible labels.

                    Ensure the TextView referenced by android:labelFor has:
                    - android:visibility not set to "gone" or "invisible"
                    - Non-empty android:text attribute
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised only when no labelFor association exists yet the field carries its own
         * contentDescription or hint.
         */
        val ISSUE_TEXT_FIELD_MISSING_VISIBLE_LABEL_ASSOCIATION = Issue.create(
                id = "TextFieldMissingVisibleLabelAssociation",
                briefDescription = "Text field should have visible, programmatically associated label",
                explanation = """
                    While the text field has some labeling (hint or contentDescription), it should also have 
                    a visible, programmatically associated label for optimal accessibility.

                    Use TextInputLayout with android:hint or android:labelFor on a TextView for better 
                    accessibility and user experience.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised for a field whose direct parent is a TextInputLayout with no android:hint; such a
         * field gets no other check.
         */
        val ISSUE_TEXT_INPUT_LAYOUT_MISSING_HINT = Issue.create(
                id = "TextInputLayoutMissingHint",
                briefDescription = "TextInputLayout missing hint attribute",
                explanation = """
                    TextInputLayout should have android:hint attribute to provide an accessible label 
                    for the contained text field. This creates the proper programmatic association 
                    and provides visual feedback to users.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Informational at priority 2, where the others are warnings at priority 5; raised when a
         * password-type field's own hint contains the word password.
         */
        val ISSUE_PASSWORD_FIELD_VISIBLE_LABEL = Issue.create(
                id = "PasswordFieldVisibleLabel",
                briefDescription = "Password field has visible hint that may compromise privacy",
                explanation = """
                    Password field has a visible hint that mentions "password". This may draw unwanted 
                    attention to password fields. Consider using android:contentDescription or 
                    TextInputLayout for better privacy while maintaining accessibility.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 2,
                severity = Severity.INFORMATIONAL,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised for textEmailAddress fields when no labelFor TextView's text mentions email or
         * e-mail, and for any such field that has no id.
         */
        val ISSUE_EMAIL_FIELD_MISSING_CONTEXT = Issue.create(
                id = "EmailFieldMissingContext",
                briefDescription = "Email field label should indicate email format expected",
                explanation = """
                    Email input field should have a label that clearly indicates it expects an email address.
                    This helps users understand the required format and improves form completion success.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised for number-type fields when no labelFor TextView's text contains number, amount,
         * quantity or count, and for any such field that has no id.
         */
        val ISSUE_NUMBER_FIELD_MISSING_CONTEXT = Issue.create(
                id = "NumberFieldMissingContext",
                briefDescription = "Number field label should indicate what numeric value is expected",
                explanation = """
                    Number input field should have a label that clearly indicates what numeric value is expected.
                    This helps users understand what to enter and improves form usability.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(TextFieldLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Tags are matched as written in the layout, so platform widgets are listed by simple name and
     * library widgets by fully qualified class name; a tag not in this list is not visited.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "EditText",
            "androidx.appcompat.widget.AppCompatEditText",
            "com.google.android.material.textfield.TextInputEditText",
            "AutoCompleteTextView",
            "MultiAutoCompleteTextView",
            "androidx.appcompat.widget.AppCompatAutoCompleteTextView",
            "com.google.android.material.textfield.MaterialAutoCompleteTextView"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        checkTextFieldLabel(context, element)
    }

    /**
     * Decides among the label issues in a fixed order. The TextInputLayout case returns early, so
     * the association, contentDescription and hint logic and the input-type checks run only for
     * fields outside such a wrapper.
     */
    private fun checkTextFieldLabel(context: XmlContext, element: Element) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        val importantForAccessibility = element.getAttributeNS(androidNs, "importantForAccessibility")
        // Only the exact value no skips the field; noHideDescendants, yes and auto all go on to
        // the checks.
        if (importantForAccessibility == "no") return

        // hasVisibleLabel stays false when there is no association, but it is only read together
        // with hasProgrammaticAssociation.
        var hasVisibleLabel = false
        var hasContentDescription = false
        var hasHint = false

        // Check for TextInputLayout wrapper with hint - this is sufficient for accessibility
        val parent = element.parentNode
        // Only the direct parent is examined; a field nested one level deeper inside a
        // TextInputLayout is treated as standalone.
        if (parent is Element) {
            val parentTagName = parent.tagName
            if (isTextInputLayout(parentTagName)) {
                val parentHint = parent.getAttributeNS(androidNs, "hint")
                // Both branches return, so a wrapped field never reaches the password, email or
                // number checks.
                if (parentHint.isNotEmpty()) {
                    // TextInputLayout with hint is sufficient - no visible label association needed
                    return
                } else {
                    context.report(
                            ISSUE_TEXT_INPUT_LAYOUT_MISSING_HINT,
                            element,
                            context.getElementLocation(element),
                            "TextInputLayout should have android:hint attribute to provide an accessible label for the text field."
                    )
                    return
                }
            }
        }

        // For EditText elements not inside TextInputLayout - check for labelFor with visible labels
        val hasProgrammaticAssociation = AccessibilityUtils.hasLabelForAssociationWithText(context, element)
        // The visibility search walks the document only when an association was found.
        if (hasProgrammaticAssociation) {
            hasVisibleLabel = hasVisibleAssociatedLabel(context, element)
        }

        // Check for contentDescription (non-visible label, but better accessibility)
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        if (contentDescription.isNotEmpty()) {
            hasContentDescription = true
        }

        // Check for hint attribute (visible but not ideal)
        val hint = element.getAttributeNS(androidNs, "hint")
        if (hint.isNotEmpty()) {
            hasHint = true
        }

        // Provide accessibility suggestions based on analysis (only for non-TextInputLayout elements)
        if (hasProgrammaticAssociation && !hasVisibleLabel) {
            // A field with an association and a visible label gets nothing here. A field with no
            // association, no contentDescription and no hint also passes both branches without a
            // report.
            context.report(
                    ISSUE_TEXT_FIELD_LABEL_NOT_VISIBLE,
                    element,
                    context.getElementLocation(element),
                    "Text field has programmatic label association, but the associated label is not visible. Ensure the TextView with android:labelFor is visible to users."
            )
        } else if (!hasProgrammaticAssociation && (hasContentDescription || hasHint)) {
            // contentDescription is named when both are set; for example, a hint of Name together
            // with a contentDescription of Name field yields the contentDescription message.
            val labelType = if (hasContentDescription) "contentDescription" else "hint"
            context.report(
                    ISSUE_TEXT_FIELD_MISSING_VISIBLE_LABEL_ASSOCIATION,
                    element,
                    context.getElementLocation(element),
                    "Text field has $labelType but should also have a visible, programmatically associated label. Use TextInputLayout with android:hint or android:labelFor on a TextView for better accessibility."
            )
        }

        // Advanced checks for specific input types
        checkInputTypeSpecificLabeling(context, element)
    }

    /**
     * Runs whatever the label outcome above, so a field can collect one of these reports on top of
     * a label report.
     */
    private fun checkInputTypeSpecificLabeling(context: XmlContext, element: Element) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        // inputType may hold several flags joined by |, and the substring tests see the whole raw
        // value. textPassword, numberPassword and textWebPassword all count as password, and
        // numberPassword also counts as number.
        val inputType = element.getAttributeNS(androidNs, "inputType")

        // Check for password fields
        if (inputType.contains("password", ignoreCase = true)) {
            val hint = element.getAttributeNS(androidNs, "hint")

            // Only the field's own hint is read; a hint on a TextInputLayout parent never gets
            // here because wrapped fields return earlier.
            if (hint.isNotEmpty() && hint.contains("password", ignoreCase = true)) {
                context.report(
                        ISSUE_PASSWORD_FIELD_VISIBLE_LABEL,
                        element,
                        context.getElementLocation(element),
                        "Password field hint is visible to all users. Consider using android:contentDescription or TextInputLayout for better privacy."
                )
            }
        }

        // Check for email fields
        if (inputType.contains("textEmailAddress")) {
            // Unlike the password test, this one is case-sensitive. It looks only at labelFor
            // TextViews, not at the field's hint or contentDescription, so a field whose hint says
            // Email but has no such label is still reported.
            val hasEmailContext = hasLabelWithContext(context, element, listOf("email", "e-mail"))
            if (!hasEmailContext) {
                context.report(
                        ISSUE_EMAIL_FIELD_MISSING_CONTEXT,
                        element,
                        context.getElementLocation(element),
                        "Email input field should have a label that clearly indicates it expects an email address."
                )
            }
        }

        // Check for number fields
        if (inputType.contains("number")) {
            // The number substring also matches numberDecimal, numberSigned and numberPassword,
            // each judged against these four keywords.
            val hasNumberContext = hasLabelWithContext(context, element, listOf("number", "amount", "quantity", "count"))
            if (!hasNumberContext) {
                context.report(
                        ISSUE_NUMBER_FIELD_MISSING_CONTEXT,
                        element,
                        context.getElementLocation(element),
                        "Number input field should have a label that clearly indicates what numeric value is expected."
                )
            }
        }
    }

    /**
     * Returns false for a field without android:id because no labelFor can point at it, so the
     * email and number checks report every id-less field of those types.
     */
    private fun hasLabelWithContext(context: XmlContext, element: Element, keywords: List<String>): Boolean {
        val id = AndroidLintUtils.getAndroidAttribute(element, "id")
        if (id.isEmpty()) return false

        val elementId = AndroidLintUtils.extractIdValue(id)

        // Check for TextView with labelFor referencing this element and containing keywords
        val rootElement = context.document.documentElement
        return findLabelWithKeywords(rootElement, elementId, keywords)
    }

    private fun findLabelWithKeywords(element: Element, targetId: String, keywords: List<String>): Boolean {
        if (AccessibilityUtils.isTextViewElement(element.tagName)) {
            val labelFor = AndroidLintUtils.getAndroidAttribute(element, "labelFor")
            if (labelFor.isNotEmpty()) {
                val labelForId = AndroidLintUtils.extractIdValue(labelFor)
                if (labelForId == targetId) {
                    val text = AndroidLintUtils.getAndroidAttribute(element, "text")
                    return keywords.any { text.contains(it, ignoreCase = true) }
                }
            }
        }

        // Recursively check child nodes
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            // Text, comment and other non-element nodes are skipped, which is what lets the cast
            // to Element hold.
            if (child.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                if (findLabelWithKeywords(child as Element, targetId, keywords)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Exact match on this one class name; any other tag does not count as a wrapper.
     */
    private fun isTextInputLayout(tagName: String): Boolean {
        return tagName == "com.google.android.material.textfield.TextInputLayout"
    }

    /**
     * Same id rule and root-down search as hasLabelWithContext, with visibility and text checked
     * in place of keywords.
     */
    private fun hasVisibleAssociatedLabel(context: XmlContext, element: Element): Boolean {
        val id = AndroidLintUtils.getAndroidAttribute(element, "id")
        if (id.isEmpty()) return false

        val elementId = AndroidLintUtils.extractIdValue(id)
        val rootElement = context.document.documentElement

        return findVisibleLabelForReferences(rootElement, elementId)
    }

    /**
     * A matching label counts when its visibility is unset or anything but gone or invisible, and
     * its text is non-empty. For example, visibility=gone with text=Name yields false at that
     * node, yet another matching TextView later in the document can still make the search true.
     * Visibility is compared as a raw string, so a value given through a reference is treated as
     * visible.
     */
    private fun findVisibleLabelForReferences(element: Element, targetId: String): Boolean {
        if (AccessibilityUtils.isTextViewElement(element.tagName)) {
            val labelFor = AndroidLintUtils.getAndroidAttribute(element, "labelFor")
            if (labelFor.isNotEmpty()) {
                val labelForId = AndroidLintUtils.extractIdValue(labelFor)
                if (labelForId == targetId) {
                    val visibility = AndroidLintUtils.getAndroidAttribute(element, "visibility")
                    val text = AndroidLintUtils.getAndroidAttribute(element, "text")

                    // Check if TextView is visible and has text
                    return visibility != "gone" && visibility != "invisible" && text.isNotEmpty()
                }
            }
        }

        // Recursively check child nodes
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                if (findVisibleLabelForReferences(child as Element, targetId)) {
                    return true
                }
            }
        }
        return false
    }
}
