package co.brarovel.accessibility.lint.utils

object TextSizeUtils {

    fun parseTextSize(textSize: String): Pair<Double, String>? {
        if (textSize.isEmpty()) return null
        // Matches the first number directly followed by letters, anywhere in the string. A
        // unitless "16" gives null, and a leading sign is dropped, so "-16sp" reads as 16.0.
        val regex = Regex("""(\d+(?:\.\d+)?)([a-zA-Z]+)""")
        val match = regex.find(textSize) ?: return null
        val (value, unit) = match.destructured
        val numericValue = value.toDoubleOrNull() ?: return null
        return Pair(numericValue, unit.lowercase())
    }

    fun convertToPoints(value: Double, unit: String): Double? {
        return when (unit.lowercase()) {
            "sp", "dp", "px" -> value * 0.75
            "pt" -> value
            else -> null
        }
    }

    /**
     * Determines if text is "large" according to WCAG:
     * 18.66px bold / 24px standard regular.
     */
    fun isLargeText(textSizeAttr: String, textStyleAttr: String): Boolean {
        val (value, unit) = parseTextSize(textSizeAttr) ?: return false
        val pt = convertToPoints(value, unit) ?: return false

        // This is a substring match, so "bold|italic" also counts as bold.
        val isBold = textStyleAttr.contains("bold", ignoreCase = true)

        return if (isBold) {
            pt >= 14.0 // bold 14pt ≈ 18.66px
        } else {
            pt >= 18.0 // 18pt ≈ 24px
        }
    }

    /**
     * Returns true if the font size is appropriate for a heading element.
     */
    fun isHeadingLikeSize(textSize: String): Boolean {
        val (value, unit) = parseTextSize(textSize) ?: return false
        // Units arrive lowercased from parseTextSize, so "SP" matches here. A px value is never
        // heading-like.
        return when (unit) {
            "sp", "dp" -> value >= 18.0
            "pt" -> value >= 14.0
            else -> false
        }
    }

    /**
     * Get boundary thickness from XML dimension attributes
     */
    fun getBoundaryThickness(
        strokeWidth: String,
        borderWidth: String,
        outlineWidth: String = "",
        border: String = ""
    ): Float {
        // Priority order: strokeWidth > borderWidth > outlineWidth > border
        val widthValue = when {
            // A non-empty value wins even if it doesn't parse, giving 0f instead of falling
            // through to the next attribute.
            strokeWidth.isNotEmpty() -> strokeWidth
            borderWidth.isNotEmpty() -> borderWidth
            outlineWidth.isNotEmpty() -> outlineWidth
            border.isNotEmpty() -> border
            else -> ""
        }

        if (widthValue.isEmpty()) return 0f

        return parseDimensionValue(widthValue)
    }

    /**
     * Parse dimension value from XML (e.g., "2dp", "8px", "1", "1.5dp")
     */
    fun parseDimensionValue(dimensionString: String): Float {
        if (dimensionString.isEmpty()) return 0f

        val cleanValue = dimensionString.trim()

        // An unparsable number such as "abcdp" or a bare "dp" gives 0f. A sign is kept, so "-2dp"
        // gives -2f.
        return try {
            when {
                cleanValue.endsWith("dp") -> {
                    val value = cleanValue.substring(0, cleanValue.length - 2).toFloat()
                    value * 1.0f // Assuming 1dp = 1px
                }

                cleanValue.endsWith("px") -> {
                    cleanValue.substring(0, cleanValue.length - 2).toFloat()
                }

                cleanValue.endsWith("sp") -> {
                    val value = cleanValue.substring(0, cleanValue.length - 2).toFloat()
                    value * 1.0f // Assuming 1sp = 1px
                }

                cleanValue.endsWith("dip") -> {
                    val value = cleanValue.substring(0, cleanValue.length - 3).toFloat()
                    value * 1.0f
                }

                else -> {
                    // Assume it's a raw number (px)
                    cleanValue.toFloat()
                }
            }
        } catch (e: NumberFormatException) {
            0f
        }
    }
}
