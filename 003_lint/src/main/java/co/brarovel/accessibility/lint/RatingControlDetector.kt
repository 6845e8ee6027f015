/*
 * Checks rating and slider widgets in layout XML for three accessibility gaps: no
 * android:contentDescription, no sign of the current value, and being neither focusable nor
 * clickable. Lint matches each tag listed in getApplicableElements and calls visitElement, which
 * hands the element to checkRatingControlAccessibility. That method reads android-namespace
 * attributes into three local flags and then reports each failing flag under its own Issue, so one
 * element can receive up to three warnings. Elements marked importantForAccessibility="no" are
 * skipped before any report. The detector keeps no state between elements.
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
 * Detects rating controls (RatingBar, SeekBar) that don't communicate their current value
 */
class RatingControlDetector : Detector(), XmlScanner {
    
    /**
     * All three issues share one Implementation bound to this class with resource-file scope, so
     * lint runs this one detector once per layout file and it can raise any of them.
     */
    companion object {
        /**
         * Lint issue for rating controls missing accessible names
         */
        val ISSUE_RATING_MISSING_NAME: Issue = Issue.create(
            id = "RatingControlMissingName",
            briefDescription = "Rating control missing accessible name",
            explanation = """
                Rating controls must have an accessible name that describes their purpose.
                Use android:contentDescription to provide a meaningful label like
                "Product rating" or "User feedback rating".
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RatingControlDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Lint issue for rating controls missing current value information
         */
        val ISSUE_RATING_MISSING_VALUE: Issue = Issue.create(
            id = "RatingControlMissingValue",
            briefDescription = "Rating control missing current value information",
            explanation = """
                Rating controls must make their current value and visual state perceivable.
                Include the current value in android:contentDescription (e.g., "4 out of 5 stars")
                or ensure proper android:progress, android:rating, and android:max attributes are set.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                RatingControlDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
        
        /**
         * Lint issue for rating controls not operable for all users
         */
        val ISSUE_RATING_NOT_OPERABLE: Issue = Issue.create(
            id = "RatingControlNotOperable",
            briefDescription = "Rating control not operable for all users",
            explanation = """
                Rating controls must be accessible.
                Ensure the control is focusable and clickable by setting android:focusable="true"
                and android:clickable="true" (or use interactive controls like RatingBar).
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                RatingControlDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Lint compares these strings with the element tag as written, so platform short names and
     * fully qualified library class names must each be listed; a tag spelled any other way is not
     * visited.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "RatingBar",
            "SeekBar",
            // Support compat versions
            "androidx.appcompat.widget.AppCompatRatingBar",
            "androidx.appcompat.widget.AppCompatSeekBar",
            // Material Design controls
            "com.google.android.material.slider.Slider",
            "com.google.android.material.slider.RangeSlider"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        checkRatingControlAccessibility(context, element)
    }

    /**
     * Attributes are read with getAttributeNS, which in DOM returns an empty string rather than
     * null when the attribute is missing, so the emptiness checks below act as presence checks.
     */
    private fun checkRatingControlAccessibility(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        
        // Check for accessibility attributes
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        val importantForAccessibility = element.getAttributeNS(androidNamespace, "importantForAccessibility")
        
        // Name and value start false and must be proven by attributes; focusability starts true
        // and is cleared only by explicit attributes below.
        var hasAccessibleName = false
        var hasValueInfo = false
        var isFocusable = true
        
        // Check for accessible name
        if (contentDescription.isNotEmpty()) {
            hasAccessibleName = true
            
            // Check if contentDescription includes value information
            if (contentDescription.contains("rating", ignoreCase = true) ||
                contentDescription.contains("star", ignoreCase = true) ||
                contentDescription.contains("value", ignoreCase = true) ||
                contentDescription.contains("score", ignoreCase = true)) {
                // Check for numeric values
                if (contentDescription.any { it.isDigit() }) {
                    // Value info needs both a keyword and a digit: "4 out of 5 stars" matches
                    // "star" and the digit 4, while "Product rating" has the keyword but no digit
                    // and so leaves the flag false unless the attributes below set it.
                    hasValueInfo = true
                }
            }
        }
        
        // Check if control is not explicitly excluded from accessibility
        if (importantForAccessibility == "no") {
            // This exit comes after the name check but before any report, so an excluded element
            // yields no warnings at all.
            return // Skip if explicitly excluded
        }
        
        val progress = element.getAttributeNS(androidNamespace, "progress")
        val rating = element.getAttributeNS(androidNamespace, "rating")
        val max = element.getAttributeNS(androidNamespace, "max")
        val stars = element.getAttributeNS(androidNamespace, "numStars")
        
        // Check for value-indicating attributes
        if (progress.isNotEmpty() || rating.isNotEmpty() || max.isNotEmpty() || stars.isNotEmpty()) {
            // Presence alone counts; values are not parsed, so android:progress="0" or a bare
            // android:max is enough to clear the missing-value warning.
            hasValueInfo = true
        }
        
        // Check focusability
        val focusable = element.getAttributeNS(androidNamespace, "focusable")
        val clickable = element.getAttributeNS(androidNamespace, "clickable")
        
        // Both must be the literal string "false"; an absent attribute reads as an empty string,
        // so focusable="false" with no clickable attribute still counts as operable.
        if (focusable == "false" && clickable == "false") {
            isFocusable = false
        }
        
        // Report issues
        if (!hasAccessibleName) {
            // The three reports are independent checks, not an else chain, so an element with no
            // attributes at all gets the missing-name and missing-value warnings together.
            context.report(
                ISSUE_RATING_MISSING_NAME,
                element,
                context.getElementLocation(element),
                "Rating control is missing an accessible name. Use android:contentDescription " +
                "to provide a meaningful label."
            )
        }
        
        if (!hasValueInfo) {
            context.report(
                ISSUE_RATING_MISSING_VALUE,
                element,
                context.getElementLocation(element),
                "Rating control must communicate its current value and visible information. " +
                "Include value details in android:contentDescription or ensure proper attributes are set."
            )
        }
        
        if (!isFocusable) {
            context.report(
                ISSUE_RATING_NOT_OPERABLE,
                element,
                context.getElementLocation(element),
                "Rating control must be operable by both TalkBack and non-TalkBack users. " +
                "Ensure android:focusable=\"true\" and android:clickable=\"true\"."
            )
        }
    }
}
