/*
 * Checks spinner-style pickers in layout XML for a label, a visible label link and defined
 * options. visitElement passes each matched element to checkSpinnerAccessibility, which skips
 * excluded elements, gathers label sources (contentDescription, prompt, a labelFor link from
 * AccessibilityUtils, or a TextInputLayout hint found via isWrappedInTextInputLayout), and then
 * picks at most one of the two label issues from which sources are present. The entries check runs
 * independently afterwards, so a non-excluded element can get one label warning plus the
 * informational entries note.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import org.w3c.dom.Element

/**
 * Detects spinner accessibility issues related to programmatic label association
 */
class SpinnerAccessibilityDetector : Detector(), XmlScanner {
    
    /**
     * The three issues use descending priorities 8, 5 and 2, and share one Implementation so a
     * single detector raises all of them.
     */
    companion object {
        val ISSUE_SPINNER_MISSING_LABEL_ASSOCIATION: Issue = Issue.create(
            id = "SpinnerMissingLabelAssociation",
            briefDescription = "Spinner/picker missing programmatic label association",
            explanation = """
                Programmatically link the visible label to your spinner for accessibility. Users 
                need to understand what they are selecting from.

                Best practices for Spinner labeling:
                - Use android:labelFor on a TextView pointing to the Spinner's ID
                - Set android:prompt attribute for a Spinner-specific label
                - For MaterialAutoCompleteTextView: wrap in TextInputLayout with android:hint
                - As fallback: add android:contentDescription

                The programmatic association ensures screen readers announce both the label and the 
                current selection when users interact with the control.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                SpinnerAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Raised only alongside a contentDescription, so it is mutually exclusive with the
         * missing-label issue on the same element.
         */
        val ISSUE_SPINNER_MISSING_VISIBLE_LABEL_ASSOCIATION: Issue = Issue.create(
            id = "SpinnerMissingVisibleLabelAssociation",
            briefDescription = "Spinner should be associated with visible label",
            explanation = """
                While the Spinner has a contentDescription, it should also be programmatically associated 
                with a visible label for better accessibility. This helps both sighted users and users 
                of assistive technologies understand the context.
                
                Use android:labelFor on a TextView or android:prompt to create this association.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                SpinnerAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Reported at informational severity because options may be supplied at runtime by an
         * adapter, which a layout scan cannot see.
         */
        val ISSUE_SPINNER_NO_ENTRIES: Issue = Issue.create(
            id = "SpinnerNoEntries",
            briefDescription = "Spinner has no selectable options",
            explanation = """
                Spinner should have selectable options defined through android:entries attribute 
                or provided programmatically through an adapter. Empty spinners provide no functionality 
                and may confuse users.
                
                Note: This warning may be expected if options are added programmatically at runtime.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(
                SpinnerAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * MaterialAutoCompleteTextView is included so its TextInputLayout hint can count as a label;
     * it also goes through the entries check below.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "Spinner",
            "androidx.appcompat.widget.AppCompatSpinner",
            "com.google.android.material.textfield.MaterialAutoCompleteTextView"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        checkSpinnerAccessibility(context, element)
    }

    private fun checkSpinnerAccessibility(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Check if explicitly excluded from accessibility
        val importantForAccessibility = element.getAttributeNS(androidNamespace, "importantForAccessibility")
        // Excluded pickers are skipped before any attribute is read, so they get neither label nor
        // entries reports.
        if (importantForAccessibility == "no") {
            return // Skip if explicitly excluded
        }
        
        // These flags only record presence; any non-empty text counts, with no check of what it
        // says.
        var hasContentDescription = false
        var hasPrompt = false
        
        // Check contentDescription
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        if (contentDescription.isNotEmpty()) {
            hasContentDescription = true
        }
        
        // Check if it has android:prompt
        val prompt = element.getAttributeNS(androidNamespace, "prompt")
        if (prompt.isNotEmpty()) {
            hasPrompt = true
        }
        
        // Check if there's a TextView that references this Spinner ID via android:labelFor
        var hasAssociatedLabel = AccessibilityUtils.hasLabelForAssociationWithText(context, element)
        
        // Special handling for MaterialAutoCompleteTextView in TextInputLayout
        val isInTextInputLayout = isWrappedInTextInputLayout(element)
        // Only the direct parent is checked, so a hint counts solely when the element sits
        // immediately inside TextInputLayout.
        if (isInTextInputLayout) {
            // The TextInputLayout's hint provides the label
            val parentElement = element.parentNode as? Element
            // The safe cast and safe call leave hint null when the parent is not an Element, and
            // isNullOrEmpty then treats that like an empty hint.
            val hint = parentElement?.getAttributeNS(androidNamespace, "hint")
            if (!hint.isNullOrEmpty()) {
                hasAssociatedLabel = true
            }
        }
        
        // Report if missing programmatic label association
        // Only report missing label association if there's no contentDescription AND no prompt
        if (!hasAssociatedLabel && !hasContentDescription && !hasPrompt) {
            // Reached only when no labelFor link, hint, contentDescription or prompt exists; for
            // example a bare Spinner tag lands here and, having no android:entries, also gets the
            // informational note below.
            var suggestion = "Use android:labelFor on a TextView, add android:contentDescription, or set android:prompt"
            // A substring test, so both the fully qualified tag and any tag containing that class
            // name get the TextInputLayout-oriented advice.
            if (element.tagName.contains("MaterialAutoCompleteTextView")) {
                suggestion = "Wrap in TextInputLayout with android:hint, use android:labelFor on a TextView, or add android:contentDescription"
            }
            
            context.report(
                ISSUE_SPINNER_MISSING_LABEL_ASSOCIATION,
                element,
                context.getElementLocation(element),
                "Spinner/picker control must be programmatically associated with its visible label. $suggestion."
            )
        }
        
        // If has contentDescription but no label association, warn about missing visible label association
        if (hasContentDescription && !hasAssociatedLabel && !hasPrompt && !isInTextInputLayout) {
            // Fires only when contentDescription is the sole label source: a Spinner with
            // contentDescription="Country" and no prompt, labelFor or hint reaches here, while one
            // wrapped in TextInputLayout is skipped even if the wrapper has no hint.
            context.report(
                ISSUE_SPINNER_MISSING_VISIBLE_LABEL_ASSOCIATION,
                element,
                context.getElementLocation(element),
                "Spinner should be programmatically associated with a visible label using android:labelFor on a TextView or android:prompt, in addition to contentDescription."
            )
        }
        
        // Check for entries (informational only)
        val entries = element.getAttributeNS(androidNamespace, "entries")
        // Runs regardless of the label outcome; only presence of android:entries is tested, so an
        // entries reference to an empty array still passes.
        if (entries.isEmpty()) {
            // Could be populated programmatically, so just informational
            context.report(
                ISSUE_SPINNER_NO_ENTRIES,
                element,
                context.getElementLocation(element),
                "Spinner has no entries defined. Ensure options are provided via android:entries or programmatically through an adapter."
            )
        }
    }
    
    /**
     * Compares the parent's tag with the fully qualified Material class name, so a TextInputLayout
     * written under any other tag name is not recognised.
     */
    private fun isWrappedInTextInputLayout(element: Element): Boolean {
        val parent = element.parentNode
        return parent is Element && parent.tagName == "com.google.android.material.textfield.TextInputLayout"
    }
}
