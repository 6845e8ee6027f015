/*
 * Runs the packaged lint checks for image descriptions, decorative images and touch target size
 * over small layouts through lint() and layout(). Where a test passes res/values/strings.xml,
 * @string references in the layouts are judged by the text they resolve to. Findings are expected
 * only in bad.xml, sorted by id, path and line, with the n-th given line reported as line n+1.
 */
package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Images, image buttons and the size of touch targets. */
class ImageDetectorsTest {

    @Test
    fun activeImagesDescribeTheirAction() {
        // "Red star" is flagged on an ImageButton but not on the plain ImageView in good.xml, so
        // only clickable images, including an ImageView with clickable="true", are judged.
        // @string/button_1 passes because its text is "Save document". An ImageButton with no
        // description draws no finding from this check.
        assertEquals(
            listOf(
                "ActiveImageDescription res/layout/bad.xml:2",
                "ActiveImageDescription res/layout/bad.xml:3",
                "ActiveImageDescription res/layout/bad.xml:4",
            ),
            lint("ActiveImageDescription",
                "res/values/strings.xml" to "<resources><string name=\"save_icon\">Blue disk</string>" +
                    "<string name=\"button_1\">Save document</string></resources>",
                "res/layout/bad.xml" to layout(
                    "<ImageButton android:contentDescription=\"Red star\"/>",
                    "<ImageView android:clickable=\"true\" android:contentDescription=\"Arrow icon\"/>",
                    // A reference is judged by its text, not by its name.
                    "<ImageButton android:contentDescription=\"@string/save_icon\"/>"),
                "res/layout/good.xml" to layout(
                    "<ImageButton android:contentDescription=\"Save document\"/>",
                    "<ImageButton android:contentDescription=\"@string/button_1\"/>",
                    "<ImageView android:contentDescription=\"Red star\"/>",
                    "<ImageButton/>"))
        )
    }

    @Test
    fun decorativeImagesAreHidden() {
        // Bad lines: 2 shows divider_line without being hidden, 3 gives bg_pattern a description,
        // and 4 shows bg_pattern as a 48dp background. In good.xml, a description of @null or
        // importantForAccessibility="no" each count as hidden. A same-sized ImageView showing logo
        // draws no finding.
        assertEquals(
            listOf(
                "DecorativeImageHasDescription res/layout/bad.xml:3",
                "DecorativeImageNotHidden res/layout/bad.xml:2",
                "DecorativeImageNotHidden res/layout/bad.xml:4",
            ),
            lint("DecorativeImageHasDescription,DecorativeImageNotHidden",
                "res/layout/bad.xml" to layout(
                    "<ImageView android:src=\"@drawable/divider_line\"/>",
                    "<ImageView android:src=\"@drawable/bg_pattern\" android:contentDescription=\"Pattern\"/>",
                    "<ImageView android:layout_width=\"48dp\" android:layout_height=\"48dp\" android:background=\"@drawable/bg_pattern\"/>"),
                "res/layout/good.xml" to layout(
                    "<ImageView android:src=\"@drawable/divider_line\" android:contentDescription=\"@null\"/>",
                    "<ImageView android:background=\"@drawable/bg_pattern\" android:importantForAccessibility=\"no\"/>",
                    "<ImageView android:layout_width=\"48dp\" android:layout_height=\"48dp\" android:src=\"@drawable/logo\"/>"))
        )
    }

    @Test
    fun informativeImagesAreDescribed() {
        // A missing description, the generic "Icon" and a @string resolving to "Chart" are all
        // flagged, whatever the string's name. @null and a clickable ImageView without a
        // description are not flagged by this check.
        assertEquals(
            listOf(
                "InformativeImageDescription res/layout/bad.xml:2",
                "InformativeImageDescription res/layout/bad.xml:3",
                "InformativeImageDescription res/layout/bad.xml:4",
            ),
            lint("InformativeImageDescription",
                "res/values/strings.xml" to "<resources><string name=\"sales_in_may\">Chart</string></resources>",
                "res/layout/bad.xml" to layout(
                    "<ImageView/>",
                    "<ImageView android:contentDescription=\"Icon\"/>",
                    "<ImageView android:contentDescription=\"@string/sales_in_may\"/>"),
                "res/layout/good.xml" to layout(
                    "<ImageView android:contentDescription=\"Sales grew 20% in May\"/>",
                    "<ImageView android:contentDescription=\"@null\"/>",
                    "<ImageView android:clickable=\"true\"/>"))
        )
    }

    @Test
    fun clickableElementsAreLargeEnough() {
        // A Button with no minimum size is flagged. An ImageButton 48dp tall but only 40dp wide is
        // also flagged, so both sides must reach 48dp. A non-clickable TextView and sizes given as
        // @dimen references draw no finding.
        assertEquals(
            listOf(
                "TouchTargetTooSmall res/layout/bad.xml:2",
                "TouchTargetTooSmall res/layout/bad.xml:3",
            ),
            lint("TouchTargetTooSmall",
                "res/layout/bad.xml" to layout(
                    "<Button/>",
                    "<ImageButton android:minWidth=\"40dp\" android:minHeight=\"48dp\"/>"),
                "res/layout/good.xml" to layout(
                    "<Button android:minWidth=\"48dp\" android:minHeight=\"48dp\"/>",
                    "<TextView/>",
                    "<ImageButton android:minWidth=\"@dimen/touch\" android:minHeight=\"@dimen/touch\"/>"))
        )
    }
}
