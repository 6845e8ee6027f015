/*
 * Flags layout XML elements that look like accordion (expand/collapse) sections and lack a
 * screen-reader name or state. Lint calls visitElement for each element whose tag is in
 * getApplicableElements. isLikelyAccordionElement then filters by tag name, id and tag attribute,
 * and checkAccordionAccessibility reports up to two issues per element. Only the
 * contentDescription text and the stateListAnimator attribute count as evidence, and elements with
 * importantForAccessibility set to "no" are ignored.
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

class AccordionDetector : Detector(), XmlScanner {

    companion object {
        /**
         * Has a higher priority (8) than the state issue (5), and is raised whenever
         * contentDescription is absent or empty.
         */
        val ISSUE_ACCORDION_MISSING_NAME = Issue.create(
            id = "AccordionMissingAccessibleName",
            briefDescription = "Accordion missing accessible name",
            explanation = """
                Accordion components must communicate their accessible name for screen readers.
                Use android:contentDescription to provide a meaningful label that describes
                the accordion's purpose.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(AccordionDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised when contentDescription has none of the words expand, collapse, open or closed
         * and no stateListAnimator is set. An element lacking a name therefore also gets this
         * issue unless it has an animator.
         */
        val ISSUE_ACCORDION_MISSING_STATE = Issue.create(
            id = "AccordionMissingState",
            briefDescription = "Accordion missing state",
            explanation = """
                Accordion components must communicate their expanded or collapsed state for accessibility.
                Include state information in the android:contentDescription (e.g., "Settings, expanded")
                or implement proper state management with accessibility events.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(AccordionDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Group and CoordinatorLayout reach the accordion check only through their id or tag
     * attribute. Only ExpandableListView is accepted by tag name alone, and only the three plain
     * layouts get the container/section id rule.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("ExpandableListView", "androidx.constraintlayout.widget.Group", "LinearLayout", "RelativeLayout", "FrameLayout", "androidx.coordinatorlayout.widget.CoordinatorLayout")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // Check if this element is likely an accordion
        if (isLikelyAccordionElement(element)) {
            checkAccordionAccessibility(context, element)
        }
    }

    /**
     * getAttributeNS returns an empty string for a missing attribute, so id and tag need no null
     * checks. The id value keeps its resource prefix. For example, "@+id/faq_section" on a
     * LinearLayout passes through the section rule, but "@+id/faq_Section" does not, because the
     * container and section checks are case-sensitive, unlike the others.
     */
    private fun isLikelyAccordionElement(element: Element): Boolean {
        val androidUri = "http://schemas.android.com/apk/res/android"
        val id = element.getAttributeNS(androidUri, "id")

        // Get tag attribute if available
        val tag = element.getAttributeNS(androidUri, "tag")

        // Look for common accordion naming patterns
        return id.contains("accordion", ignoreCase = true) ||
                id.contains("expand", ignoreCase = true) ||
                id.contains("collapse", ignoreCase = true) ||
                tag.contains("accordion", ignoreCase = true) ||
                tag.contains("expandable", ignoreCase = true) ||
                element.tagName == "ExpandableListView" ||
                (element.tagName in listOf("LinearLayout", "RelativeLayout", "FrameLayout") &&
                        id.isNotEmpty() &&
                        (id.contains("container") || id.contains("section")))
    }

    private fun checkAccordionAccessibility(context: XmlContext, element: Element) {
        val androidUri = "http://schemas.android.com/apk/res/android"
        val contentDescription = element.getAttributeNS(androidUri, "contentDescription")
        val importantForAccessibility = element.getAttributeNS(androidUri, "importantForAccessibility")

        // Skip if explicitly marked as not important for accessibility
        if (importantForAccessibility == "no") {
            return
        }

        // Both flags start false. A contentDescription such as "Settings, expanded" sets both,
        // while "Settings" alone leaves only the state issue to report.
        var hasAccessibleName = false
        var hasStateInfo = false

        // A non-empty content description counts as an accessible name
        if (contentDescription.isNotEmpty()) {
            hasAccessibleName = true

            // Check for state indicators in content description
            if (contentDescription.contains("expand", ignoreCase = true) ||
                contentDescription.contains("collapse", ignoreCase = true) ||
                contentDescription.contains("open", ignoreCase = true) ||
                contentDescription.contains("closed", ignoreCase = true)) {
                hasStateInfo = true
            }
        }

        // Check for state list animator (potential state indication)
        val stateListAnimator = element.getAttributeNS(androidUri, "stateListAnimator")
        if (stateListAnimator.isNotEmpty()) {
            hasStateInfo = true
        }

        // Report issues
        if (!hasAccessibleName) {
            context.report(
                ISSUE_ACCORDION_MISSING_NAME,
                element,
                context.getElementLocation(element),
                "Accordion component is missing an accessible name. " +
                        "Use android:contentDescription to provide a meaningful label."
            )
        }

        if (!hasStateInfo) {
            context.report(
                ISSUE_ACCORDION_MISSING_STATE,
                element,
                context.getElementLocation(element),
                "Accordion component must communicate its expanded/collapsed state. " +
                        "Include state information in android:contentDescription or use proper state management."
            )
        }
    }
}
