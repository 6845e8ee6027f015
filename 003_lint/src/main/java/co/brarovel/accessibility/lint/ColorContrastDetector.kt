/*
 * Flags layout elements whose hard-coded colors fail contrast thresholds, and reports them through
 * the four issues declared in the companion object. Lint calls visitElement for each tag in the
 * applicable list, and it runs two independent checks in turn: text color against the element's
 * own background, then a boundary color against the backgrounds of its ancestors. Both checks read
 * raw android attributes through AndroidLintUtils, parse them with ColorContrastUtils and size
 * them with TextSizeUtils. Each check quietly returns when a color is absent, not hard-coded or
 * unparseable. No state is kept between visits, and every report is anchored at the element's tag
 * name.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import co.brarovel.accessibility.lint.utils.ColorContrastUtils
import co.brarovel.accessibility.lint.utils.TextSizeUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Lint detector for color contrast accessibility requirements.
 * 
 * Checks for two contrast scenarios:
 * 1. Text contrast (4.5:1 for small text, 3:1 for large text)
 * 2. UI control boundary contrast (3:1 for thick boundaries, 4.5:1 for thin boundaries)
 */
class ColorContrastDetector : LayoutDetector() {

    /**
     * Lint matches these strings against the element's tag name, so only tags written exactly as
     * listed reach visitElement.
     */
    override fun getApplicableElements(): Collection<String> = listOf(
        "TextView", "Button", "EditText", "View", "ImageView",
        "LinearLayout", "RelativeLayout", "ConstraintLayout"
    )

    /**
     * Both checks run on every visited element, so one element can produce text reports and a
     * boundary report in the same visit.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        checkTextContrast(context, element)
        checkUIControlBoundaries(context, element)
    }
    
    /**
     * Compares the element's own textColor with its own background, so text drawn over an
     * inherited background is not checked here. The minimum and enhanced thresholds are tested
     * separately, so one element can yield two reports.
     */
    private fun checkTextContrast(context: XmlContext, element: Element) {
        val textColor = AndroidLintUtils.getAndroidAttribute(element, "textColor")
        val background = AndroidLintUtils.getAndroidAttribute(element, "background")
        val textSize = AndroidLintUtils.getAndroidAttribute(element, "textSize")
        val textStyle = AndroidLintUtils.getAndroidAttribute(element, "textStyle")

        // Both colors must be literal values; a resource reference, theme attribute or missing
        // attribute in either one ends the check, because only literals can be parsed here.
        if (!AndroidLintUtils.isHardcodedColor(textColor) || !AndroidLintUtils.isHardcodedColor(background)) return
        
        // A literal that ColorContrastUtils cannot parse also ends the check without a report.
        val textColorParsed = ColorContrastUtils.parseColor(textColor) ?: return
        val backgroundColorParsed = ColorContrastUtils.parseColor(background) ?: return
        
        val contrastRatio = ColorContrastUtils.calculateContrast(textColorParsed, backgroundColorParsed)
        // Size and style together pick the threshold pair: large text uses 3.0 minimum and 4.5
        // enhanced, while other text uses 4.5 and 7.0.
        val isLarge = TextSizeUtils.isLargeText(textSize, textStyle)
        
        // Check criterion 1.4.3 (Minimum contrast)
        if (isLarge) {
            // The comparison is strict less-than, so a ratio of exactly 3.0 passes.
            if (contrastRatio < 3.0) {
                context.report(
                    ISSUE_LARGE_TEXT_LOW_CONTRAST,
                    context.getNameLocation(element),
                    String.format(
                        "Large text contrast ratio is %.2f:1, which is below the required 3:1 ratio for large text.",
                        contrastRatio
                    )
                )
            }
        } else {
            // Example: a ratio of 3.5 on normal text fails here and, being below 7.0, also
            // triggers the recommendation below.
            if (contrastRatio < 4.5) {
                context.report(
                    ISSUE_SMALL_TEXT_LOW_CONTRAST,
                    context.getNameLocation(element),
                    String.format(
                        "Text contrast ratio is %.2f:1, which is below the required 4.5:1 ratio for normal text.",
                        contrastRatio
                    )
                )
            }
        }
        
        // Check criterion 1.4.6 (Enhanced contrast) as a recommendation
        val recommendedRatio = if (isLarge) 4.5 else 7.0
        // Runs whatever the minimum check found. Example: large text at 4.0 passes the 3.0 minimum
        // and gets only this recommendation, while at 2.5 it gets both reports.
        if (contrastRatio < recommendedRatio) {
            context.report(
                ISSUE_CONTRAST_RECOMMENDATION,
                context.getNameLocation(element),
                String.format(
                    "Consider improving contrast ratio to %.1f:1 for enhanced accessibility (current: %.2f:1).",
                    recommendedRatio, contrastRatio
                )
            )
        }
    }
    
    /**
     * Checks whether a control's outline stands out from the surrounding parents rather than from
     * its own content. The boundary color comes from the element, the comparison colors come from
     * its ancestors, and the weakest pair decides.
     */
    private fun checkUIControlBoundaries(context: XmlContext, element: Element) {
        // Only check elements that might represent UI controls
        if (!AndroidLintUtils.isUIControl(element)) return
        
        val background = AndroidLintUtils.getAndroidAttribute(element, "background")
        val strokeColor = AndroidLintUtils.getAndroidAttribute(element, "strokeColor")
        val borderColor = AndroidLintUtils.getAndroidAttribute(element, "borderColor")
        
        // Check all possible stroke width attributes
        val strokeWidth = AndroidLintUtils.getAndroidAttribute(element, "strokeWidth")
        val borderWidth = AndroidLintUtils.getAndroidAttribute(element, "borderWidth")
        val outlineWidth = AndroidLintUtils.getAndroidAttribute(element, "outlineWidth")
        val borderAttr = AndroidLintUtils.getAndroidAttribute(element, "border")
        
        // Get the thickest boundary
        val boundaryThickness = TextSizeUtils.getBoundaryThickness(strokeWidth, borderWidth, outlineWidth, borderAttr)
        // The 3.0 cutoff is inclusive: a thickness of 3.0 needs only 3:1, while 2.5, or 0 when no
        // width is found, needs 4.5:1.
        val requiredContrast = if (boundaryThickness >= 3.0) 3.0 else 4.5
        
        // Determine boundary color (prefer explicit stroke/border, fall back to background)
        val boundaryColorString = when {
            // Precedence is strokeColor, then borderColor, then background. A non-literal
            // strokeColor falls through to a literal borderColor instead of ending the check.
            AndroidLintUtils.isHardcodedColor(strokeColor) -> strokeColor
            AndroidLintUtils.isHardcodedColor(borderColor) -> borderColor
            AndroidLintUtils.isHardcodedColor(background) -> background
            else -> return
        }
        
        val boundaryColor = ColorContrastUtils.parseColor(boundaryColorString) ?: return
        
        // Collect the backgrounds of the parent views
        val typicalBackgrounds = AndroidLintUtils.findParentBackgrounds(element)
        
        // With no ancestor backgrounds there is nothing to compare against, so nothing is
        // reported.
        if (typicalBackgrounds.isEmpty()) return
        
        // Check contrast against the worst-case background
        val worstContrasts = typicalBackgrounds.mapNotNull { bg ->
            ColorContrastUtils.parseColor(bg)?.let { bgColor ->
                ColorContrastUtils.calculateContrast(boundaryColor, bgColor)
            }
        }
        
        // Reached when none of the collected backgrounds parses as a color.
        if (worstContrasts.isEmpty()) return
        
        // The lowest ratio is the worst case. Example: ratios of 5.1 and 2.8 against two ancestors
        // give 2.8, which fails both the 3.0 and the 4.5 requirement.
        val minContrast = worstContrasts.minOrNull() ?: return
        
        if (minContrast < requiredContrast) {
            // A thickness of zero or less is read as no width found, which matches the 4.5
            // requirement chosen above for that case.
            val thicknessInfo = if (boundaryThickness > 0) {
                String.format(" (boundary thickness: %.1fpx)", boundaryThickness)
            } else {
                " (unable to determine boundary thickness, assuming <3px)"
            }
            
            // Makes one report per element no matter how many ancestors fall short; the message
            // quotes only the minimum ratio.
            context.report(
                ISSUE_UI_CONTROL_BOUNDARY_CONTRAST,
                context.getNameLocation(element),
                String.format(
                    "UI control boundary has insufficient contrast (%.2f:1) with parent background. Requires %.1f:1 contrast%s.",
                    minContrast, requiredContrast, thicknessInfo
                )
            )
        }
    }
    
    /**
     * Issues raised by this detector. All four share the A11Y category, WARNING severity and
     * single-resource-file scope, so each layout file is analysed on its own.
     */
    companion object {
        /**
         * Reported when normal text falls below 4.5:1; its priority of 8 ranks it above the
         * boundary and recommendation issues.
         */
        val ISSUE_SMALL_TEXT_LOW_CONTRAST = Issue.create(
            id = "SmallTextLowContrast",
            briefDescription = "Small text has insufficient contrast",
            explanation = """
                Small text (under 18 point regular or 14 point bold) must achieve a contrast ratio 
                of at least 4.5:1 against its background to ensure users with visual impairments can 
                read it.
                
                Current text fails to meet this requirement. Consider using darker text colors or 
                lighter background colors to improve contrast.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Reported when large text falls below 3:1, with the same priority as the small-text
         * issue.
         */
        val ISSUE_LARGE_TEXT_LOW_CONTRAST = Issue.create(
            id = "LargeTextLowContrast",
            briefDescription = "Large text has insufficient contrast",
            explanation = """
                Large text (at/over 18 point regular or 14 point bold) 
                must achieve a contrast ratio of at least 3:1 against its background to ensure users
                with visual impairments can read it.
                
                Current large text fails to meet this requirement. Consider using darker text colors 
                or lighter background colors to improve contrast.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Reported from checkUIControlBoundaries when the weakest ancestor contrast is below the
         * thickness-based requirement.
         */
        val ISSUE_UI_CONTROL_BOUNDARY_CONTRAST = Issue.create(
            id = "UIControlBoundaryContrast",
            briefDescription = "UI control boundary has insufficient contrast",
            explanation = """
                UI control boundaries need sufficient contrast with adjacent areas to be 
                distinguishable. Thicker boundaries (>=3px) require a 3:1 contrast ratio, while 
                thinner boundaries need 4.5:1. This lint check analyzes parent backgrounds and 
                boundary thickness to enforce these ratios. If needed, adjust border/background 
                colors or increase boundary thickness.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Advisory issue raised for large text under 4.5:1 and for other text under 7:1, alongside
         * any minimum-contrast report for the same element.
         */
        val ISSUE_CONTRAST_RECOMMENDATION = Issue.create(
            id = "EnhancedContrastRecommendation",
            briefDescription = "Consider enhanced contrast for better accessibility",
            explanation = """
                Small text (under 18 point regular or 14 point bold) should achieve a contrast 
                ratio of at least 7:1 against its background for enhanced accessibility 
                (WCAG AAA level).
                
                While your current contrast meets minimum requirements, higher contrast ratios provide 
                better readability for users with low vision or in challenging viewing conditions.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ColorContrastDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }
}
