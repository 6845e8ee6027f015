/*
 * Finds image tags in layout XML that look decorative but can still be reached by screen readers,
 * and reports one of two warnings for them. Lint calls visitElement for each tag listed in
 * IMAGE_ELEMENTS. visitElement reads the accessibility attributes and asks
 * isLikelyDecorativeImage, which tries four checks in a fixed order: resource name, id, size and
 * scale type. The first check that matches decides the result. If the image is decorative but not
 * hidden, whether it has a real contentDescription picks the issue to report. No state is kept
 * between calls, and the helpers work only on the strings passed to them.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
import co.brarovel.accessibility.lint.utils.AndroidLintUtils

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext

import org.w3c.dom.Element

/**
 * Detector for decorative images that should be hidden from screen readers.
 * Images that are purely decorative or redundant should not have alt text
 * or should be hidden from assistive technologies.
 */
class DecorativeImageDetector : LayoutDetector() {
    
    /**
     * The ids of both issues are repeated as string literals in the suppression check in
     * visitElement, so renaming an id here also needs the same change there.
     */
    companion object {
        val ISSUE_DECORATIVE_IMAGE_HAS_DESCRIPTION = Issue.create(
            id = "DecorativeImageHasDescription",
            briefDescription = "Decorative image should not have contentDescription",
            explanation = """
                Decorative and redundant images should be hidden from screen readers and have no alt text.
                
                Decorative images should use:
                • android:contentDescription="@null" to hide from screen readers, OR
                • android:importantForAccessibility="no" to exclude from accessibility
                
                This prevents screen readers from announcing meaningless decorative content 
                and provides a better user experience for users with visual impairments.
                
                Examples of decorative images:
                • Background patterns, textures, or gradients
                • Borders, dividers, or separators  
                • Ornamental graphics that don't add information
                • Images that duplicate information already in text
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DecorativeImageDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Reported for every other decorative image that is not hidden, meaning its
         * contentDescription is missing or blank.
         */
        val ISSUE_DECORATIVE_IMAGE_NOT_HIDDEN = Issue.create(
            id = "DecorativeImageNotHidden",
            briefDescription = "Decorative image should be hidden from screen readers",
            explanation = """
                This image appears to be decorative and should be hidden from screen readers 
                to prevent them from announcing meaningless content.
                
                Decorative images should use:
                • android:contentDescription="@null" to hide from screen readers, OR
                • android:importantForAccessibility="no" to exclude from accessibility
                
                This improves the experience for users with visual impairments by ensuring 
                screen readers only announce meaningful content.
                
                Images are considered decorative if they:
                • Are background patterns, textures, or gradients
                • Function as borders, dividers, or separators
                • Are purely ornamental without conveying information
                • Duplicate information already available in text
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5, 
            severity = Severity.WARNING,
            implementation = Implementation(
                DecorativeImageDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }
    
    override fun getApplicableElements(): Collection<String> {
        return AccessibilityUtils.ElementGroups.IMAGE_ELEMENTS
    }
    
    override fun visitElement(context: XmlContext, element: Element) {
        // Skip if decorative image issues are suppressed
        if (AndroidLintUtils.isSuppressedForAny(element, listOf("DecorativeImageHasDescription", "DecorativeImageNotHidden"))) return
        
        val contentDescription = AndroidLintUtils.getAndroidAttribute(element, "contentDescription")
        val importantForAccessibility = AndroidLintUtils.getAndroidAttribute(element, "importantForAccessibility")
        val src = AndroidLintUtils.getAndroidAttribute(element, "src")
        val background = AndroidLintUtils.getAndroidAttribute(element, "background")
        
        // Check if image appears to be decorative
        val isDecorative = isLikelyDecorativeImage(element, src, background)
        
        // Images that are not judged decorative never lead to a report from this detector.
        if (isDecorative) {
            // Check if it's properly hidden from accessibility
            val isHiddenFromAccessibility = contentDescription == "@null" || 
                                          importantForAccessibility == "no" ||
                                          importantForAccessibility == "noHideDescendants" ||
                                          importantForAccessibility == "false"
            
            if (!isHiddenFromAccessibility) {
                // Decorative image should be hidden from screen readers
                if (AndroidLintUtils.hasAndroidAttribute(element, "contentDescription") && 
                    !contentDescription.isNullOrBlank() && contentDescription != "@null") {
                    // getNameLocation points the warning at the element's tag name, not at any
                    // single attribute.
                    context.report(
                        ISSUE_DECORATIVE_IMAGE_HAS_DESCRIPTION,
                        context.getNameLocation(element),
                        "This ${element.tagName} appears to be decorative but has a contentDescription. " +
                        "Decorative images should be hidden from screen readers using " +
                        "android:contentDescription=\"@null\" or android:importantForAccessibility=\"no\"."
                    )
                } else {
                    context.report(
                        ISSUE_DECORATIVE_IMAGE_NOT_HIDDEN,
                        context.getNameLocation(element),
                        "This ${element.tagName} appears to be decorative and should be hidden from screen readers. " +
                        "Add android:contentDescription=\"@null\" or android:importantForAccessibility=\"no\" " +
                        "to hide it from assistive technologies."
                    )
                }
            }
        }
    }
    
    /**
     * Returns true as soon as one check matches. The id, size and scale-type checks still run when
     * there is no usable src or background.
     */
    private fun isLikelyDecorativeImage(element: Element, src: String?, background: String?): Boolean {
        // Check for naming patterns that suggest decorative content
        val decorativePatterns = listOf(
            "bg_", "background_", "border_", "divider_", "separator_",
            "decoration_", "ornament_", "pattern_", "texture_", "shadow_",
            "gradient_", "corner_", "stroke_", "spacer_", "dot_", "line_",
            "curve_", "_bg", "_background", "_border", "_divider", 
            "_separator", "_decoration", "_ornament", "_pattern",
            "_texture", "_shadow", "_gradient", "_corner", "_stroke"
        )
        
        // Check resource names
        val imageSource = src?.takeUnless { it.isEmpty() } ?: background ?: ""
        // src wins unless it is null or empty, and then background is used. For example, src=""
        // with background="@drawable/bg_card" gives imageSource "@drawable/bg_card" and the
        // resource name "bg_card". When both are null, the empty string gives an empty name and
        // the name check is skipped.
        val resourceName = extractResourceName(imageSource)
        if (resourceName.isNotEmpty()) {
            val lowerResourceName = resourceName.lowercase()
            // The patterns match as substrings anywhere in the lowercased name, not only as a
            // prefix or suffix. For example, "card_bg_light" matches through "_bg", and
            // "ic_line_arrow" matches through "line_".
            if (decorativePatterns.any { lowerResourceName.contains(it) }) {
                return true
            }
        }
        
        // Check element ID patterns
        val elementId = AndroidLintUtils.getAndroidAttribute(element, "id")
        // The raw attribute value is searched, including any "@+id/" prefix. Matching is by
        // substring, so an id such as "@+id/logo_bg" counts because it contains "bg".
        if (elementId.isNotEmpty()) {
            val lowerElementId = elementId.lowercase()
            val decorativeIdPatterns = listOf(
                "decoration", "ornament", "divider", "separator", "spacer",
                "background", "bg", "border", "shadow", "gradient"
            )
            if (decorativeIdPatterns.any { lowerElementId.contains(it) }) {
                return true
            }
        }
        
        // Check dimensions (very small images are often decorative)
        val width = AndroidLintUtils.getAndroidAttribute(element, "layout_width")
        val height = AndroidLintUtils.getAndroidAttribute(element, "layout_height")
        
        // Width and height are passed as the raw attribute strings, so dimension references are
        // not resolved.
        if (isSmallDecorativeSize(width, height)) {
            return true
        }
        
        // Check if image is used as background
        val scaleType = AndroidLintUtils.getAndroidAttribute(element, "scaleType")
        // Only one side has to be match_parent. For example, scaleType="fitXY" with width
        // match_parent and height 48dp counts as decorative.
        if (scaleType in listOf("centerCrop", "fitXY", "matrix") && 
            (width == "match_parent" || height == "match_parent")) {
            // Full size images with these scale types are often backgrounds
            return true
        }
        
        return false
    }
    
    private fun extractResourceName(resourceRef: String): String {
        return when {
            resourceRef.startsWith("@drawable/") -> resourceRef.substringAfter("@drawable/")
            resourceRef.startsWith("@mipmap/") -> resourceRef.substringAfter("@mipmap/")
            else -> ""
        }
    }
    
    private fun isSmallDecorativeSize(width: String?, height: String?): Boolean {
        // Very small dimensions suggest decorative elements
        val verySmallSizes = listOf("1dp", "2dp", "0.5dp", "0dp")
        
        // One very small side is enough unless the other side is wrap_content. For example, width
        // 1dp with height match_parent returns true, but width 1dp with height wrap_content falls
        // through to the next check.
        if (width in verySmallSizes && height != "wrap_content") return true
        if (height in verySmallSizes && width != "wrap_content") return true
        
        // Check for consistently small sizes (like 8dp, 12dp which are often decorations)
        val smallDecorativeSizes = listOf("4dp", "6dp", "8dp", "12dp", "16dp")
        // Both sides must be in the list. For example, 8dp by 16dp returns true, while 8dp by 24dp
        // returns false.
        if (width in smallDecorativeSizes && height in smallDecorativeSizes) {
            return true
        }
        
        return false
    }
}
