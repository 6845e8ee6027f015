package co.brarovel.accessibility.lint.utils

/**
 * Utility object for calculating color contrast ratios based on WCAG guidelines.
 * 
 * This object provides methods to:
 * - Convert hex color strings to integer color values
 * - Calculate contrast ratios between two colors
 * 
 * The contrast ratio is calculated using WCAG 2.0 formulas.
 */
object ColorContrastUtils {

    /**
     * Converts an Android hex color string (in formats #RGB, #RRGGBB, or #AARRGGBB) to a color integer.
     * 
     * @param colorString The hex color string to convert
     * @return The color as an integer, or null if the string is invalid
     */
    fun parseColor(colorString: String): Int? {
        // The first character is dropped without being checked. Non-hex text returns null here,
        // before the length is considered.
        val colorLong = colorString.substring(1).toLongOrNull(16) ?: return null
        
        return when (colorString.length) {
            4 -> { // #RGB
                // Each nibble is doubled. For example, #F80 becomes 0xFF8800, and full alpha gives
                // 0xFFFF8800.
                val r = (colorLong and 0xF00) shr 8
                val g = (colorLong and 0xF0) shr 4
                val b = colorLong and 0xF
                (0xFF000000 or ((r or (r shl 4)) shl 16) or ((g or (g shl 4)) shl 8) or (b or (b shl 4))).toInt()
            }
            // Six digits carry no alpha, so it is forced to opaque 0xFF.
            7 -> { // #RRGGBB
                (0xFF000000 or colorLong).toInt()
            }
            9 -> { // #AARRGGBB
                // toInt keeps the low 32 bits, so alpha ends up in the top byte. getLuminance
                // never reads it.
                colorLong.toInt()
            }
            else -> null
        }
    }

    /**
     * Calculates the contrast ratio between two colors using the WCAG 2.0 formula.
     * 
     * @param foreground The foreground (text) color as an integer
     * @param background The background color as an integer
     * @return The contrast ratio as a double value between 1 and 21
     */
    fun calculateContrast(foreground: Int, background: Int): Double {
        val l1 = getLuminance(foreground)
        val l2 = getLuminance(background)
        // Lighter luminance over darker, each plus 0.05. White on black gives (1.0 + 0.05) / (0.0
        // + 0.05) = 21, and equal colours give 1.
        return if (l1 > l2) (l1 + 0.05) / (l2 + 0.05) else (l2 + 0.05) / (l1 + 0.05)
    }

    /**
     * Calculates the relative luminance of a color according to WCAG 2.0 formula.
     * 
     * @param color The color as an integer
     * @return The relative luminance as a double value between 0 and 1
     */
    private fun getLuminance(color: Int): Double {
        val r = ((color shr 16) and 0xFF) / 255.0
        val g = ((color shr 8) and 0xFF) / 255.0
        val b = (color and 0xFF) / 255.0

        // Converts sRGB to linear light using the WCAG 2.0 cutoff 0.03928.
        val rs = if (r <= 0.03928) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
        val gs = if (g <= 0.03928) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
        val bs = if (b <= 0.03928) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)

        // The weights sum to 1.0, so white gives 1.0 and black gives 0.0.
        return 0.2126 * rs + 0.7152 * gs + 0.0722 * bs
    }
}
