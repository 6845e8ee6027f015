package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Sliders, ratings and progress indicators. */
class RangeDetectorsTest {

    @Test
    fun sliderNeedsContentDescription() {
        assertEquals(
            listOf("MissingSliderLabel res/layout/bad.xml:2"),
            lint("MissingSliderLabel",
                "res/layout/bad.xml" to layout("<SeekBar/>"),
                "res/layout/good.xml" to layout("<SeekBar android:contentDescription=\"Volume\"/>"))
        )
    }

    @Test
    fun seekBarNeedsLabelFor() {
        // Both SeekBars in bad.xml are reported, including the one with id volume. The labelFor
        // that points at volume lives in good.xml, so a label in one layout does not cover a
        // control in another.
        assertEquals(
            listOf(
                "SeekBarMissingLabelForAssociation res/layout/bad.xml:2",
                "SeekBarMissingLabelForAssociation res/layout/bad.xml:3",
            ),
            lint("SeekBarMissingLabelForAssociation",
                "res/layout/bad.xml" to layout(
                    "<SeekBar/>",
                    "<SeekBar android:id=\"@+id/volume\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:labelFor=\"@id/volume\" android:text=\"Volume\"/>",
                    "<SeekBar android:id=\"@+id/volume\"/>"))
        )
    }

    @Test
    fun ratingControls() {
        assertEquals(
            listOf(
                "RatingControlMissingName res/layout/bad.xml:2",
                "RatingControlMissingValue res/layout/bad.xml:2",
                "RatingControlNotOperable res/layout/bad.xml:3",
            ),
            lint("RatingControlMissingName,RatingControlMissingValue,RatingControlNotOperable",
                "res/layout/bad.xml" to layout(
                    "<RatingBar/>",
                    "<RatingBar android:contentDescription=\"Rated 4 of 5 stars\" android:focusable=\"false\" android:clickable=\"false\"/>"),
                "res/layout/good.xml" to layout(
                    "<RatingBar android:contentDescription=\"Rated 4 of 5 stars\"/>",
                    "<RatingBar android:contentDescription=\"Product rating\" android:numStars=\"5\"/>"))
        )
    }

    @Test
    fun progressBars() {
        assertEquals(
            listOf(
                "MissingProgressBarContentDescription res/layout/bad.xml:2",
                "ProgressBarAccessibilityRole res/layout/bad.xml:3",
                "ProgressBarLiveRegion res/layout/bad.xml:2",
            ),
            lint("MissingProgressBarContentDescription,ProgressBarAccessibilityRole,ProgressBarLiveRegion",
                "res/layout/bad.xml" to layout(
                    "<ProgressBar style=\"?android:attr/progressBarStyleHorizontal\"/>",
                    "<ProgressBar android:contentDescription=\"Upload\" android:indeterminate=\"true\" android:importantForAccessibility=\"no\"/>"),
                "res/layout/good.xml" to layout(
                    "<ProgressBar android:contentDescription=\"Upload progress\" android:accessibilityLiveRegion=\"polite\"/>",
                    // The default style is an indeterminate spinner.
                    "<ProgressBar android:contentDescription=\"Loading\"/>"))
        )
    }

    @Test
    fun progressSpinners() {
        // Only indeterminate bars count here. Both horizontal bars in good.xml lack a description,
        // one styled through the theme attribute and one through the style resource, and neither
        // is reported.
        assertEquals(
            listOf("MissingProgressSpinnerContentDescription res/layout/bad.xml:2"),
            lint("MissingProgressSpinnerContentDescription",
                "res/layout/bad.xml" to layout("<ProgressBar android:indeterminate=\"true\"/>"),
                "res/layout/good.xml" to layout(
                    "<ProgressBar android:indeterminate=\"true\" android:contentDescription=\"Loading\"/>",
                    "<ProgressBar style=\"?android:attr/progressBarStyleHorizontal\" android:max=\"100\" android:progress=\"40\"/>",
                    "<ProgressBar style=\"@android:style/Widget.ProgressBar.Horizontal\"/>"))
        )
    }
}
