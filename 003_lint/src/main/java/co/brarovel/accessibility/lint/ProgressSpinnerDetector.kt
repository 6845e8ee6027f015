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

/**
 * Lint detector for progress spinners missing accessibility labels.
 *
 * Progress spinners need a contentDescription unless they are excluded from accessibility.
 */
class ProgressSpinnerDetector : Detector(), XmlScanner {

    companion object {
        /**
         * Runs once per resource XML file, and each matching element is checked on its own,
         * without regard to the rest of the layout.
         */
        val ISSUE_PROGRESS_SPINNER_LABEL = Issue.create(
            id = "MissingProgressSpinnerContentDescription",
            briefDescription = "Progress spinner missing accessibility label",
            explanation = """
                For screen reader users, progress spinners need an android:contentDescription 
                that describes the loading state, or they should receive focus immediately.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                ProgressSpinnerDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Only the bare ProgressBar tag is matched, so subclasses written with a fully qualified tag
     * are not visited.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("ProgressBar")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // Check if it's likely a spinner (not horizontal)
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        val style = element.getAttribute("style")
        val indeterminate = element.getAttributeNS(androidNamespace, "indeterminate")
        
        // Likely a spinner if: Widget.ProgressBar style, indeterminate="true", or no horizontal style
        val isSpinner = style?.contains("Widget.ProgressBar") == true && !style.contains("Horizontal") ||
                       indeterminate == "true" ||
                       style?.contains("Horizontal") != true

        // isSpinner is false only when style contains Horizontal and indeterminate is not "true".
        // A style of Widget.ProgressBar.Horizontal therefore counts as a horizontal bar.
        if (isSpinner) {
            val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
            val importantForAccessibility = element.getAttributeNS(androidNamespace, "importantForAccessibility")
            
            // Should have contentDescription OR be excluded from accessibility
            if (contentDescription.isNullOrEmpty() && importantForAccessibility != "no") {
                // An empty description counts as missing, and only the exact value "no" suppresses
                // the warning, so "noHideDescendants" is still reported.
                context.report(
                    ISSUE_PROGRESS_SPINNER_LABEL,
                    element,
                    context.getElementLocation(element),
                    "Progress spinner should have android:contentDescription for accessibility"
                )
            }
        }
    }
}
