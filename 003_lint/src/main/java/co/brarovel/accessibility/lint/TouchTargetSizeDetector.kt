package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Context
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Detects interactive elements that might have a touch target smaller than 48dp.
 */
class TouchTargetSizeDetector : LayoutDetector() {
    
    companion object {
        val ISSUE_TOUCH_TARGET_TOO_SMALL = Issue.create(
            id = "TouchTargetTooSmall",
            briefDescription = "Touch target is too small",
            explanation = """
                Interactive elements should have a touch target size of at least 48x48dp.
                This ensures that users with motor impairments can reliably activate the controls.
                Set `android:minWidth` and `android:minHeight` on clickable elements like Buttons, ImageButtons, and CheckBoxes.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5, 
            severity = Severity.WARNING,
            implementation = Implementation(
                TouchTargetSizeDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    override fun getApplicableElements(): Collection<String>? {
        // ALL visits every element in each layout, and the isClickable check in visitElement does
        // the filtering.
        return LayoutDetector.ALL
    }

    override fun visitElement(context: XmlContext, element: Element) {
        if (!AndroidLintUtils.isClickable(element)) return

        val minWidth = AndroidLintUtils.getAndroidAttribute(element, "minWidth")
        val minHeight = AndroidLintUtils.getAndroidAttribute(element, "minHeight")

        // An element gets one report even when both dimensions fail.
        if (isSizeTooSmall(minWidth) || isSizeTooSmall(minHeight)) {
            context.report(
                ISSUE_TOUCH_TARGET_TOO_SMALL,
                context.getNameLocation(element),
                "This `${element.tagName}` has a touch target that might be smaller than 48dp. " +
                "Consider setting `android:minWidth` and `android:minHeight` to at least `48dp`."
            )
        }
    }

    private fun isSizeTooSmall(sizeAttribute: String?): Boolean {
        // A clickable element that lacks either minWidth or minHeight is therefore always
        // reported.
        if (sizeAttribute.isNullOrEmpty()) return true // Missing size is suspicious for a clickable element

        // Extract numeric value, supporting simple dp/dip usage
        val valueString = sizeAttribute.filter { it.isDigit() || it == '.' }
        // Only digits and dots are kept, so "40dp" gives "40" and "@dimen/touch_48" gives "48".
        // The unit check below then lets the latter pass.
        if (valueString.isEmpty()) return false // Could be a resource reference, assume it's fine

        // This is a simplified check. A robust implementation would resolve dimension resources.
        return valueString.toFloatOrNull()?.let { 
            // Only a dp or dip suffix is compared: "47.5dp" is reported, while "48dp" and "32px"
            // are not. A value like "1.2.3dp" fails toFloatOrNull and is not reported.
            if (sizeAttribute.endsWith("dp") || sizeAttribute.endsWith("dip")) {
                it < 48
            } else {
                false // Ignore other units like sp or px for this simple check
            }
        } ?: false
    }
}
