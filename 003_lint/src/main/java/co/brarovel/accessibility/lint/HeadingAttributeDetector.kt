/*
 * Lint checks layout XML files for elements that look like headings but lack a heading attribute,
 * and reports each one as a warning. The companion object declares the issue and ties it to this
 * class over resource files. getApplicableElements limits which tags lint passes to visitElement.
 * visitElement relies on two AccessibilityUtils checks to decide whether to report.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Detector that flags heading-like elements missing android:accessibilityHeading attributes.
 */
class HeadingAttributeDetector : LayoutDetector() {

    /**
     * The issue is exposed as a static-like value so it can be registered with lint and passed to
     * context.report. Its implementation names this class with RESOURCE_FILE_SCOPE, so lint runs
     * the detector on each resource file.
     */
    companion object {
        /**
         * Issue that flags heading-like elements missing the header attribute.
         */
        val ISSUE_HEADING_MISSING_ATTRIBUTE = Issue.create(
            id = "HeadingMissingAttribute",
            briefDescription = "Heading missing accessibility heading attribute",
            explanation = """
                For elements serving as headings that title or describe content sections, use the 
                header attribute (android:accessibilityHeading="true") to communicate their semantic 
                meaning to assistive technologies.

                Screen readers use heading information to:
                - Allow users to navigate between sections efficiently
                - Provide an overview of content structure
                - Help users understand the hierarchy of information

                Add android:accessibilityHeading="true" to TextView, Button, or other elements that serve as headings.

                Example:
                <TextView
                    android:text="Settings"
                    android:textStyle="bold"
                    android:textSize="18sp"
                    android:accessibilityHeading="true" />
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                HeadingAttributeDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Lint calls visitElement only for elements whose tag name appears in this collection; other
     * tags are never checked.
     */
    override fun getApplicableElements(): Collection<String> = AccessibilityUtils.ElementGroups.HEADING_ELEMENTS

    override fun visitElement(context: XmlContext, element: Element) {
        // The && short-circuits, so hasAccessibilityHeading runs only for elements that
        // isLikelyHeading accepts.
        if (AccessibilityUtils.isLikelyHeading(element) && !AccessibilityUtils.hasAccessibilityHeading(element)) {
            // getNameLocation points the warning at the tag name. The message includes that tag,
            // so a TextView produces "This TextView appears to be a heading…".
            context.report(
                issue = ISSUE_HEADING_MISSING_ATTRIBUTE,
                location = context.getNameLocation(element),
                message = "This ${element.tagName} appears to be a heading but is missing " +
                    "`android:accessibilityHeading=\"true\"`. Headings should use the " +
                    "android:accessibilityHeading attribute to help screen readers navigate content structure."
            )
        }
    }
}
