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

/**
 * Detector that ensures labels are visible at all times for accessibility.
 * Labels must not be hidden using visibility, transparency, or zero dimensions.
 */
class LabelVisibilityDetector : Detector(), XmlScanner {

    companion object {
        /**
         * Issue that flags labels that may not be visible at all times.
         */
        val ISSUE_LABEL_NOT_VISIBLE = Issue.create(
            id = "LabelNotVisible",
            briefDescription = "Label must be visible at all times",
            explanation = """
                Labels must be visible at all times for accessibility. Users need to be able to see 
                and understand what input fields and controls are for. Labels should not be hidden 
                using visibility attributes, transparent colors, or zero dimensions without proper constraints.

                Ensure that:
                - Visibility is not set to "gone" or "invisible"
                - Alpha values are not too low (< 0.1)
                - Text color is not transparent
                - Dimensions are not set to 0dp without proper constraint layout constraints
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                LabelVisibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Tags are matched exactly. These qualified names and the short "TextView" are the only forms
     * visited.
     */
    override fun getApplicableElements(): Collection<String> = listOf(
        "TextView",
        "com.google.android.material.textview.MaterialTextView",
        "androidx.appcompat.widget.AppCompatTextView"
    )

    override fun visitElement(context: XmlContext, element: Element) {
        checkLabelVisibility(context, element)
    }

    /**
     * Checks if a label is visible at all times.
     */
    private fun checkLabelVisibility(context: XmlContext, element: Element) {
        val androidUri = "http://schemas.android.com/apk/res/android"
        // Only check if this looks like a label
        if (!isActingAsLabel(context, element)) {
            return
        }

        // Check visibility attribute
        val visibility = element.getAttributeNS(androidUri, "visibility")
        // Each check below reports on its own, so one element can get up to four warnings.
        if (visibility == "gone" || visibility == "invisible") {
            context.report(
                issue = ISSUE_LABEL_NOT_VISIBLE,
                scope = element,
                location = context.getElementLocation(element),
                message = "Label has visibility set to '$visibility'. Labels must be visible at all times for accessibility."
            )
        }

        // Check alpha attribute
        val alpha = element.getAttributeNS(androidUri, "alpha")
        // getAttributeNS returns an empty string for an absent attribute, so an empty value here
        // means alpha is not set.
        if (alpha.isNotEmpty()) {
            try {
                // A reference such as "@dimen/x" throws here and is ignored. 0.05 is reported; 0.1
                // is not, since the test is strictly below 0.1.
                val alphaValue = alpha.toFloat()
                if (alphaValue < 0.1f) {
                    context.report(
                        issue = ISSUE_LABEL_NOT_VISIBLE,
                        scope = element,
                        location = context.getElementLocation(element),
                        message = "Label has alpha value of $alphaValue which makes it nearly invisible. Labels must be visible at all times."
                    )
                }
            } catch (e: NumberFormatException) {
                // Ignore invalid alpha values
            }
        }

        // Check for a transparent text color
        val textColor = element.getAttributeNS(androidUri, "textColor")
        when {
            // Only these three exact spellings are recognised. Other transparent forms, such as
            // "#00FFFFFF" or a custom color resource, are not reported.
            textColor == "#00000000" ||
            textColor == "#0000" ||
            textColor == "@android:color/transparent" -> context.report(
                issue = ISSUE_LABEL_NOT_VISIBLE,
                scope = element,
                location = context.getElementLocation(element),
                message = "Label has transparent text color. Labels must be visible at all times for accessibility."
            )
        }

        // Check for zero dimensions without proper constraints
        val layoutWidth = element.getAttributeNS(androidUri, "layout_width")
        val layoutHeight = element.getAttributeNS(androidUri, "layout_height")

        // Only the exact string "0dp" triggers this; "0px" or "0dip" do not.
        if (layoutWidth == "0dp" || layoutHeight == "0dp") {
            val hasConstraints = hasValidConstraints(element)
            if (!hasConstraints) {
                context.report(
                    issue = ISSUE_LABEL_NOT_VISIBLE,
                    scope = element,
                    location = context.getElementLocation(element),
                    message = "Label has dimension set to 0dp without proper constraints, which may make it invisible."
                )
            }
        }
    }

    /**
     * Determines if a TextView is acting as a label.
     * A label has text or hint content or is referenced by a labelFor attribute.
     */
    private fun isActingAsLabel(context: XmlContext, element: Element): Boolean {
        // Check if it has text content
        val text = AndroidLintUtils.getAndroidAttribute(element, "text")
        val hint = AndroidLintUtils.getAndroidAttribute(element, "hint")

        // Any non-empty text or hint makes the element a label without the labelFor lookup.
        if (text.isNotEmpty() || hint.isNotEmpty()) {
            return true
        }

        // Check if it's referenced by a labelFor attribute
        return AccessibilityUtils.isReferencedByLabelFor(context, element)
    }

    /**
     * Checks if the element has valid constraints that would keep it visible.
     */
    private fun hasValidConstraints(element: Element): Boolean {
        // res-auto is the namespace where ConstraintLayout's layout_constraint attributes are read
        // from.
        val constraintUri = "http://schemas.android.com/apk/res-auto"
        
        // Check for basic constraint pairs that would expand the element
        val hasHorizontalConstraints = 
            element.hasAttributeNS(constraintUri, "layout_constraintStart_toStartOf") ||
            element.hasAttributeNS(constraintUri, "layout_constraintEnd_toEndOf") ||
            element.hasAttributeNS(constraintUri, "layout_constraintLeft_toLeftOf") ||
            element.hasAttributeNS(constraintUri, "layout_constraintRight_toRightOf")

        // One anchor per axis is enough here. Opposite-side pairs are not required, so
        // start_toStartOf alone counts as horizontal.
        val hasVerticalConstraints = 
            element.hasAttributeNS(constraintUri, "layout_constraintTop_toTopOf") ||
            element.hasAttributeNS(constraintUri, "layout_constraintBottom_toBottomOf")

        // Both axes must be constrained even when only one dimension is 0dp. A 0dp width with
        // horizontal anchors but no vertical ones is still reported.
        return hasHorizontalConstraints && hasVerticalConstraints
    }
}
