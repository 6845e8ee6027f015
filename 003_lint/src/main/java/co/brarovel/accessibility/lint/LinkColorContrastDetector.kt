/*
 * Flags TextView and Button elements in layout XML that look like links but are not visually set
 * apart from the text around them. visitElement first filters elements with the heuristic
 * isLikelyLink, then checkLinkDifferentiation picks at most one differentiation issue from the
 * element's own attributes. For a color-only link it also runs checkLinkContrast, which compares
 * the link's textColor with a color taken from the parent, a sibling TextView, or black. The
 * detector keeps no state between elements, and the when in visitElement matches the returned
 * issue against the companion constants by equality.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.ColorContrastUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class LinkColorContrastDetector : LayoutDetector() {

    companion object {
        /**
         * Reported only from checkLinkContrast, which runs only for color-only links, so one
         * element can get both this warning and the color-only warning.
         */
        val ISSUE_LINK_INSUFFICIENT_COLOR_CONTRAST = Issue.create(
            id = "LinkInsufficientColorContrast",
            briefDescription = "Link has insufficient color contrast with surrounding text",
            explanation = """
                If color is used to distinguish a link, its contrast with surrounding text must be
                at least 3:1.

                Current link color does not provide sufficient contrast with surrounding text. 
                Increase the color contrast or add additional visual differentiation like underlines.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                LinkColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_LINK_COLOR_ONLY_DIFFERENTIATION = Issue.create(
            id = "LinkColorOnlyDifferentiation",
            briefDescription = "Link uses color alone for differentiation",
            explanation = """
                Links should not rely solely on color for differentiation from surrounding text. 
                Consider adding text decoration, icons, or other visual indicators beyond color.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                LinkColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_LINK_NO_DIFFERENTIATION = Issue.create(
            id = "LinkNoDifferentiation",
            briefDescription = "Link has no visual differentiation",
            explanation = """
                Links must be visually distinguishable from surrounding text through color, 
                text decoration, icons, or other visual indicators.

                Add color, underline, icons, or other visual elements to make links identifiable.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                LinkColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Only elements whose tag name is exactly TextView or Button reach visitElement.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("TextView", "Button")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        if (isLikelyLink(element)) {
            val issue = checkLinkDifferentiation(context, element)
            // The when has no else branch, so a null result (the link has an underline, an icon or
            // a background) reports nothing.
            when (issue) {
                ISSUE_LINK_COLOR_ONLY_DIFFERENTIATION -> {
                    // Also check contrast for color-differentiated links
                    checkLinkContrast(context, element)
                    // The contrast warning, if any, is reported before this one.
                    context.report(
                        issue,
                        context.getNameLocation(element),
                        "Link uses color alone for differentiation. Consider adding underline, icon, or other visual indicator."
                    )
                }
                ISSUE_LINK_NO_DIFFERENTIATION -> {
                    context.report(
                        issue,
                        context.getNameLocation(element),
                        "Link has no visual differentiation from surrounding text. Add color, underline, icon, or other indicator."
                    )
                }
            }
        }
    }

    private fun isLikelyLink(element: Element): Boolean {
        val androidNamespace = "http://schemas.android.com/apk/res/android"

        val id = element.getAttributeNS(androidNamespace, "id")
        val text = element.getAttributeNS(androidNamespace, "text")
        val autoLink = element.getAttributeNS(androidNamespace, "autoLink")

        // Check for link indicators in the id or text
        val linkKeywords = listOf("link", "url", "href", "navigate", "go_to", "external")
        val hasLinkKeywords = linkKeywords.any { keyword ->
            id.contains(keyword, ignoreCase = true) || text.contains(keyword, ignoreCase = true)
        }

        // Any non-empty autoLink value is enough by itself, whatever its content.
        return autoLink.isNotEmpty() ||
                hasLinkKeywords ||
                text.contains("http", ignoreCase = true) ||
                text.contains("www.", ignoreCase = true)
    }

    /**
     * Returns ISSUE_LINK_COLOR_ONLY_DIFFERENTIATION, ISSUE_LINK_NO_DIFFERENTIATION or null. An
     * underline, any drawable or a background clears both issues, whether or not textColor is set.
     * Otherwise, the mere presence of textColor selects the color-only issue, whatever its value.
     */
    private fun checkLinkDifferentiation(context: XmlContext, element: Element): Issue? {
        val androidNamespace = "http://schemas.android.com/apk/res/android"

        val textColor = element.getAttributeNS(androidNamespace, "textColor")
        val background = element.getAttributeNS(androidNamespace, "background")
        val drawableStart = element.getAttributeNS(androidNamespace, "drawableStart")
        val drawableEnd = element.getAttributeNS(androidNamespace, "drawableEnd")
        val drawableTop = element.getAttributeNS(androidNamespace, "drawableTop")
        val drawableBottom = element.getAttributeNS(androidNamespace, "drawableBottom")

        // Check for various differentiation methods
        val hasUnderline = checkForUnderlineDecoration(element)
        // Any one of the four compound drawable sides counts as an icon.
        val hasIcon = drawableStart.isNotEmpty() || drawableEnd.isNotEmpty() || drawableTop.isNotEmpty() || drawableBottom.isNotEmpty()
        val hasBackground = background.isNotEmpty()
        val hasColorDifference = textColor.isNotEmpty()

        return when {
            hasColorDifference && !hasUnderline && !hasIcon && !hasBackground -> ISSUE_LINK_COLOR_ONLY_DIFFERENTIATION
            !hasColorDifference && !hasUnderline && !hasIcon && !hasBackground -> ISSUE_LINK_NO_DIFFERENTIATION
            else -> null
        }
    }

    private fun checkLinkContrast(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"

        val textColor = element.getAttributeNS(androidNamespace, "textColor")

        // Find surrounding text color to compare against
        val surroundingTextColor = findSurroundingTextColor(element)

        if (textColor.startsWith("#") && surroundingTextColor.startsWith("#")) {
            val linkColor = ColorContrastUtils.parseColor(textColor)
            val surroundingColor = ColorContrastUtils.parseColor(surroundingTextColor)

            if (linkColor != null && surroundingColor != null) {
                val contrastRatio = ColorContrastUtils.calculateContrast(linkColor, surroundingColor)

                if (contrastRatio < 3.0) {
                    context.report(
                        ISSUE_LINK_INSUFFICIENT_COLOR_CONTRAST,
                        context.getNameLocation(element),
                        "Link color contrast with surrounding text is %.2f:1, which is below the required 3:1 ratio.".format(contrastRatio)
                    )
                }
            }
        }
    }

    /**
     * Tries three sources in order: the parent's textColor, then the first other TextView child of
     * the same parent that has a textColor, in document order, then "#000000". For example, a
     * "#0000EE" link inside a layout with no textColor, next to a TextView colored "#333333", is
     * compared with "#333333". Sibling Buttons and non-element child nodes are skipped.
     */
    private fun findSurroundingTextColor(element: Element): String {
        val androidNamespace = "http://schemas.android.com/apk/res/android"

        // Look for parent element's text color
        val parent = element.parentNode
        if (parent is Element) {
            val parentTextColor = parent.getAttributeNS(androidNamespace, "textColor")
            if (parentTextColor.isNotEmpty()) {
                return parentTextColor
            }
        }

        // Look for sibling elements' text colors
        val siblings: NodeList? = parent?.childNodes
        // A root element whose parent is the document still has child nodes, but the document
        // itself only passes the first check as false.
        if (siblings != null) {
            for (i in 0 until siblings.length) {
                val node = siblings.item(i)
                // Skipping the element itself keeps the link from being compared with its own
                // color.
                if (node is Element && node != element && node.tagName == "TextView") {
                    val siblingTextColor = node.getAttributeNS(androidNamespace, "textColor")
                    if (siblingTextColor.isNotEmpty()) {
                        return siblingTextColor
                    }
                }
            }
        }

        // Default to black text if no other color found
        return "#000000"
    }

    private fun checkForUnderlineDecoration(element: Element): Boolean {
        val androidNamespace = "http://schemas.android.com/apk/res/android"

        val textStyle = element.getAttributeNS(androidNamespace, "textStyle")
        val textAppearance = element.getAttributeNS(androidNamespace, "textAppearance")
        val paintFlags = element.getAttributeNS(androidNamespace, "paintFlags")

        return textStyle.contains("underline", ignoreCase = true) ||
                textAppearance.contains("underline", ignoreCase = true) ||
                paintFlags.contains("underline", ignoreCase = true)
    }
}
