/*
 * Warns when a layout element seems to convey state or information through color alone, with no
 * textual alternative. visitElement hands off to checkColorOnlyInformation, which first requires a
 * background, textColor or src attribute. It then classifies the element with two name-matching
 * heuristics and looks for text, a hint, child TextView text, contentDescription or
 * stateDescription. The state heuristic is consulted first, so an element matching both heuristics
 * gets the state issue. Every attribute read uses the android namespace.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Lint detector for Success Criterion 1.4.1 - Use of Color.
 * 
 * Checks that information is not communicated by color alone.
 * Flags views with suspicious color-only information indicators.
 */
class ColorInformationDetector : LayoutDetector() {

    /**
     * Includes the checkable widgets, whose tag names also make isLikelyStateIndicator return
     * true.
     */
    override fun getApplicableElements(): Collection<String> = listOf(
        "TextView", "Button", "ImageView", "View", "LinearLayout", "RelativeLayout", "ConstraintLayout",
        "Switch", "CheckBox", "RadioButton", "ToggleButton"
    )

    override fun visitElement(context: XmlContext, element: Element) {
        checkColorOnlyInformation(context, element)
    }

    /**
     * Any one of the three color-bearing attributes with a non-empty value qualifies the element;
     * resource references and literals are treated alike.
     */
    private fun checkColorOnlyInformation(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Under the DOM API, getAttributeNS returns an empty string for an absent attribute, which
        // the isNotEmpty checks in this class rely on.
        val backgroundColor = element.getAttributeNS(androidNamespace, "background")
        val textColor = element.getAttributeNS(androidNamespace, "textColor")
        val src = element.getAttributeNS(androidNamespace, "src")
        
        // Only check elements that set a background, text color or image source
        val hasColor = backgroundColor.isNotEmpty() || textColor.isNotEmpty() || src.isNotEmpty()
        if (!hasColor) return
        
        // Text or a hint on the element itself, or text on a direct child TextView, counts as an
        // alternative to color.
        val hasTextContent = checkForTextContent(element)
        val hasContentDescription = element.getAttributeNS(androidNamespace, "contentDescription").isNotEmpty()
        val hasStateDescription = element.getAttributeNS(androidNamespace, "stateDescription").isNotEmpty()
        
        // Look for state or status indicators that use color alone
        val isStateIndicator = isLikelyStateIndicator(element)
        // Example: an ImageView with id @+id/status_dot and a background matches status here but
        // no state pattern, so with no text or descriptions it gets ColorOnlyInformation.
        val isColorOnlyInformation = isLikelyCommunicatingInformationByColor(element)
        
        // Only report for elements that clearly indicate state/status through color
        val shouldReport = when {
            // State indicators (buttons, switches, etc.) should have stateDescription or accessible content
            isStateIndicator -> !hasTextContent && !hasStateDescription && !hasContentDescription
            // General color-only information indicators
            isColorOnlyInformation -> !hasTextContent && !hasContentDescription && !hasStateDescription
            // Don't report for other elements to avoid false positives
            else -> false
        }
        
        // Both heuristic branches require that text, contentDescription and stateDescription are
        // all absent, so any one of them suppresses the report.
        if (shouldReport) {
            // The issue and message are chosen by the state heuristic alone, which mirrors the
            // precedence in the when above.
            val issue = if (isStateIndicator) ISSUE_COLOR_ONLY_STATE else ISSUE_COLOR_ONLY_INFORMATION
            val message = if (isStateIndicator) {
                "State or status appears to be indicated by color alone. Provide stateDescription or contentDescription."
            } else {
                "Information appears to be communicated by color alone. Provide text alternative or contentDescription."
            }
            context.report(
                issue,
                context.getNameLocation(element),
                message
            )
        }
    }

    /**
     * Returns true as soon as any direct child TextView has non-empty text; deeper descendants and
     * children with other tags are not examined.
     */
    private fun checkForTextContent(element: Element): Boolean {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Check for text or hint attributes
        val text = element.getAttributeNS(androidNamespace, "text")
        val hint = element.getAttributeNS(androidNamespace, "hint")
        
        // Also check for child TextViews (common pattern for accessible content)
        val childNodes = element.childNodes
        for (i in 0 until childNodes.length) {
            val child = childNodes.item(i)
            // The tag must be exactly TextView, so children with qualified or subclass tags are
            // not counted.
            if (child is Element && child.tagName == "TextView") {
                val childText = child.getAttributeNS(androidNamespace, "text")
                if (childText.isNotEmpty()) return true
            }
        }
        
        // Any non-empty value counts, including resource references, since the attribute string is
        // never resolved.
        return text.isNotEmpty() || hint.isNotEmpty()
    }

    private fun isLikelyCommunicatingInformationByColor(element: Element): Boolean {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Check for common patterns that suggest color-only information communication
        val id = element.getAttributeNS(androidNamespace, "id")
        val backgroundColor = element.getAttributeNS(androidNamespace, "background")
        
        // Only flag very specific patterns that are clearly about information/status communication
        val informationIndicators = listOf(
            "status", "indicator", "badge", "alert", "warning", "error", "success",
            "progress", "level", "priority", "category", "type"
        )
        
        return informationIndicators.any { indicator ->
            id.contains(indicator, ignoreCase = true) || 
            backgroundColor.contains(indicator, ignoreCase = true)
        }
    }

    /**
     * Treats an element as a state indicator when its id or tag name contains a state word, or
     * when its tag is one of the listed interactive widgets.
     */
    private fun isLikelyStateIndicator(element: Element): Boolean {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        val id = element.getAttributeNS(androidNamespace, "id")
        // The tag name is compared as written, so a fully qualified tag can still match substrings
        // like switch but never the exact-name list below.
        val className = element.tagName
        
        // Common state indicator patterns
        val statePatterns = listOf(
            "switch", "checkbox", "radio", "toggle", "button", "enabled", "disabled",
            "active", "inactive", "selected", "unselected", "state"
        )
        
        // Check if ID or class suggests state/status function
        val hasStateIndicator = statePatterns.any { pattern ->
            id.contains(pattern, ignoreCase = true) ||
            className.contains(pattern, ignoreCase = true)
        }
        
        // Common interactive element types that indicate state
        val isInteractiveElement = className in listOf(
            "Switch", "CheckBox", "RadioButton", "ToggleButton", "Button"
        )
        
        // Example: a Button tag passes both tests, while a View with id @+id/active_marker passes
        // only through the active pattern.
        return hasStateIndicator || isInteractiveElement
    }

    /**
     * Both issues share category, severity, priority and single-resource-file scope; they differ
     * only in which heuristic triggers them.
     */
    companion object {
        /**
         * Reported for elements matched by isLikelyCommunicatingInformationByColor but not by
         * isLikelyStateIndicator.
         */
        val ISSUE_COLOR_ONLY_INFORMATION = Issue.create(
            id = "ColorOnlyInformation",
            briefDescription = "Information communicated by color only",
            explanation = """
                Information must not be communicated by color alone. Users who are colorblind or using 
                assistive technologies may not be able to perceive color differences.
                
                Provide text content, contentDescription, or other programmatic means to communicate the 
                same information that color provides.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorInformationDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Reported for elements matched by isLikelyStateIndicator, which takes precedence over the
         * information heuristic.
         */
        val ISSUE_COLOR_ONLY_STATE = Issue.create(
            id = "ColorOnlyState",
            briefDescription = "State indicated by color only",
            explanation = """
                State or status information communicated by color alone is not accessible to users who 
                cannot perceive color differences. The same information must be available through 
                text or other programmatic means.
                
                Use stateDescription, contentDescription, or visible text to indicate state changes.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorInformationDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }
}
