/*
 * Checks each <ProgressBar> element in layout XML with three independent tests, each reporting its
 * own issue. It flags a missing contentDescription, importantForAccessibility set to exactly "no",
 * and a determinate bar with no accessibilityLiveRegion. Whether a bar is determinate is inferred
 * from the indeterminate attribute and the text of its style attribute, not from a resolved theme.
 * No state is kept between elements.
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

/**
 * Lint detector for ProgressBar accessibility issues.
 * 
 * Checks that ProgressBar views have appropriate accessibility attributes
 * based on their value type (indeterminate vs determinate).
 */
class ProgressBarDetector : Detector(), XmlScanner {

    /**
     * The missing label issue has the highest priority, 8; the other two are at 5. All three are
     * warnings scoped to single resource files.
     */
    companion object {
        val ISSUE_PROGRESS_BAR_LABEL = Issue.create(
            id = "MissingProgressBarContentDescription",
            briefDescription = "ProgressBar missing accessibility label",
            explanation = """
                For screen reader users, progress bars need a unique and descriptive accessibility 
                label. Use android:contentDescription to explain the progress bar's purpose.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(ProgressBarDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        val ISSUE_PROGRESS_BAR_ROLE = Issue.create(
            id = "ProgressBarAccessibilityRole",
            briefDescription = "ProgressBar accessibility role disabled",
            explanation = """
                ProgressBar elements should maintain their accessible role for screen readers. 
                Setting android:importantForAccessibility="no" removes the progress bar's semantic 
                meaning and makes it invisible to assistive technologies.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(ProgressBarDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        val ISSUE_PROGRESS_BAR_LIVE_REGION = Issue.create(
            id = "ProgressBarLiveRegion",
            briefDescription = "ProgressBar missing live region for value updates",
            explanation = """
                Determinate progress bars should use android:accessibilityLiveRegion="polite" 
                to announce progress updates to screen reader users. This ensures users are 
                informed of current progress values as they change.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(ProgressBarDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * The match is on the exact tag name, so progress views declared under any other tag, such as
     * a fully qualified class name, are not visited.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("ProgressBar")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // An absent attribute comes back from getAttributeNS as an empty string, so the emptiness
        // checks below cover absence.
        val namespace = "http://schemas.android.com/apk/res/android"
        val contentDescription = element.getAttributeNS(namespace, "contentDescription")
        val liveRegion = element.getAttributeNS(namespace, "accessibilityLiveRegion")
        val importantForAccessibility = element.getAttributeNS(namespace, "importantForAccessibility")

        // Check content description
        if (contentDescription.isNullOrEmpty()) {
            // Only presence is tested: any non-empty value, including a resource reference,
            // satisfies this check.
            context.report(
                ISSUE_PROGRESS_BAR_LABEL,
                element,
                context.getElementLocation(element),
                "ProgressBar should have android:contentDescription for accessibility"
            )
        }

        // Check if accessibility role is disabled
        if (importantForAccessibility == "no") {
            // Only the exact value "no" is flagged; "noHideDescendants" is a different string and
            // passes.
            context.report(
                ISSUE_PROGRESS_BAR_ROLE,
                element,
                context.getElementLocation(element),
                "ProgressBar should not have android:importantForAccessibility=\"no\" as it removes accessibility role"
            )
        }

        // Check live region for determinate progress bars
        val indeterminate = element.getAttributeNS(namespace, "indeterminate")
        // Only a horizontal style makes a bar determinate, unless indeterminate is "true"; the
        // default style is an indeterminate spinner.
        val isDeterminate = indeterminate != "true" && element.getAttribute("style").contains("Horizontal")
        // style is read without a namespace because it carries no android prefix. For example,
        // style="?android:attr/progressBarStyleHorizontal" with no live region is reported, while
        // adding indeterminate="true" stops the report. Any non-empty live region value, not only
        // "polite", satisfies the check.
        if (isDeterminate && liveRegion.isNullOrEmpty()) {
            context.report(
                ISSUE_PROGRESS_BAR_LIVE_REGION,
                element,
                context.getElementLocation(element),
                "Determinate ProgressBar should have android:accessibilityLiveRegion=\"polite\" to announce progress updates"
            )
        }
    }
}
