package co.brarovel.accessibility.lint.utils

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UNamedExpression

/**
 * Shared utilities for Compose accessibility lint detectors.
 */
object ComposeLintUtils {
    
    /**
     * List of Compose components that are inherently clickable/interactive
     */
    val CLICKABLE_COMPOSABLES = listOf(
        "Button", "IconButton", "FloatingActionButton", "ExtendedFloatingActionButton",
        "TextButton", "OutlinedButton", "ElevatedButton", "FilledTonalButton",
        "Checkbox", "RadioButton", "Switch", "Slider", "RangeSlider",
        "Card", "ElevatedCard", "OutlinedCard"
    )
    
    /**
     * List of Compose components that are potentially too small and need minimum sizes
     */
    val POTENTIALLY_SMALL_COMPOSABLES = listOf(
        "IconButton", "Checkbox", "RadioButton", "Switch", "Icon"
    )
    
    /**
     * Check if a call expression has a clickable modifier in its arguments
     */
    fun hasClickableModifier(node: UCallExpression): Boolean {
        // A named argument is inspected only when it is "modifier". Every positional argument is
        // inspected.
        return node.valueArguments.any { arg ->
            when (arg) {
                is UNamedExpression -> {
                    if (arg.name == "modifier") {
                        // Returns from the any lambda only, giving this argument's result.
                        return@any containsClickableModifier(arg.expression)
                    }
                    false
                }
                else -> containsClickableModifier(arg)
            }
        }
    }
    
    /**
     * Check if an expression contains clickable-related modifiers
     */
    fun containsClickableModifier(expr: UExpression): Boolean {
        val exprText = expr.asSourceString()
        // This is a plain substring test on source text, so any identifier containing these words
        // also matches.
        return exprText.contains("clickable") ||
                exprText.contains("selectable") || 
                exprText.contains("toggleable")
    }
    
    /**
     * Extract size-related modifiers from the arguments
     */
    fun extractSizeModifiers(node: UCallExpression): List<String> {
        val sizeModifiers = mutableListOf<String>()
        
        // Each argument adds at most one entry, taken from its first size, width or height call.
        node.valueArguments.forEach { arg ->
            when (arg) {
                is UNamedExpression -> {
                    if (arg.name == "modifier") {
                        val modifierText = arg.expression.asSourceString()
                        extractSizeFromModifier(modifierText)?.let { sizeModifiers.add(it) }
                    }
                }
                else -> {
                    val argText = arg.asSourceString()
                    extractSizeFromModifier(argText)?.let { sizeModifiers.add(it) }
                }
            }
        }
        
        return sizeModifiers
    }
    
    /**
     * Extract size value from a modifier string
     */
    private fun extractSizeFromModifier(modifierText: String): String? {
        // Look for size(48.dp), width(), height() patterns
        val sizeRegex = """(size|width|height)\s*\(\s*([^)]+)\)""".toRegex()
        val match = sizeRegex.find(modifierText)
        // The value is the text inside the first matching parentheses. For example,
        // "Modifier.size(24.dp).padding(8.dp)" gives "24.dp".
        return match?.groupValues?.get(2)
    }
    
    /**
     * Check if a size value is too small (less than 48.dp)
     */
    fun isSizeTooSmall(size: String): Boolean {
        // Look for numeric values with dp/sp/px units
        val numberRegex = """(\d+(?:\.\d+)?)\s*\.?\s*(dp|sp|px)?""".toRegex()
        // Only the first number is read. In "24.dp" the optional dot lets "dp" be captured as the
        // unit.
        val match = numberRegex.find(size)
        
        return match?.let {
            // This return exits isSizeTooSmall itself, because let is inline.
            val value = it.groupValues[1].toDoubleOrNull() ?: return false
            val unit = it.groupValues[2].lowercase()
            
            // A missing unit is treated as dp. "48.dp" is not too small, but "47.5.dp" is.
            when (unit) {
                "dp", "" -> value < 48.0
                "sp" -> value < 48.0
                "px" -> value < 144.0 // Assuming ~3x density, 48dp = 144px
                else -> false
            }
        } ?: false
    }
    
    /**
     * Check if a composable is potentially too small and needs size validation
     */
    fun isPotentiallySmallElement(composableName: String?): Boolean {
        // A null name is never in the list, so null gives false.
        return composableName in POTENTIALLY_SMALL_COMPOSABLES
    }
    
    /**
     * Check if a composable is inherently clickable
     */
    fun isInherentlyClickable(composableName: String?): Boolean {
        return composableName in CLICKABLE_COMPOSABLES
    }
}
