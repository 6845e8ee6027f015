package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Contrast, colour-only information and text size units. */
class ColorDetectorsTest {

    /**
     * Passed to lint's --check as a comma-separated list; the edge test removes the last id with
     * replace, which relies on it staying last with its leading comma.
     */
    private val contrastIds = "SmallTextLowContrast,LargeTextLowContrast,UIControlBoundaryContrast,EnhancedContrastRecommendation"

    @Test
    fun colorContrast() {
        assertEquals(
            listOf(
                "EnhancedContrastRecommendation res/layout/bad.xml:2",
                "EnhancedContrastRecommendation res/layout/bad.xml:3",
                "LargeTextLowContrast res/layout/bad.xml:3",
                "SmallTextLowContrast res/layout/bad.xml:2",
                "UIControlBoundaryContrast res/layout/bad.xml:5",
            ),
            lint(contrastIds,
                "res/layout/bad.xml" to layout(
                    "<TextView android:textColor=\"#777777\" android:background=\"#FFFFFF\"/>",
                    "<TextView android:textColor=\"#959595\" android:background=\"#FFFFFF\" android:textSize=\"24sp\"/>",
                    "<LinearLayout android:background=\"#FFFFFF\">",
                    "<Button android:background=\"#EEEEEE\"/>",
                    "</LinearLayout>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:textColor=\"#595959\" android:background=\"#FFFFFF\"/>",
                    "<LinearLayout android:background=\"#FFFFFF\">",
                    "<Button android:background=\"#767676\"/>",
                    "</LinearLayout>"))
        )
    }

    /**
     * The WCAG limits at their edges: #767676 on white is 4.54:1, #777777 4.48:1, #949494 3.03:1
     * and #959595 2.99:1. Text is large from 24sp, or from 18.66sp when bold; a boundary of 3dp or
     * more needs only 3:1. Short and ARGB colours read as their six-digit form.
     */
    @Test
    fun contrastThresholdsAtTheirEdges() {
        assertEquals(
            listOf(
                "LargeTextLowContrast res/layout/edges.xml:5",
                "LargeTextLowContrast res/layout/edges.xml:8",
                "SmallTextLowContrast res/layout/edges.xml:3",
                "SmallTextLowContrast res/layout/edges.xml:6",
                "SmallTextLowContrast res/layout/edges.xml:9",
                "SmallTextLowContrast res/layout/edges.xml:10",
                "SmallTextLowContrast res/layout/edges.xml:11",
                "UIControlBoundaryContrast res/layout/edges.xml:14",
            ),
            lint(contrastIds.replace(",EnhancedContrastRecommendation", ""),
                "res/layout/edges.xml" to layout(
                    "<TextView android:textColor=\"#767676\" android:background=\"#FFFFFF\"/>",
                    "<TextView android:textColor=\"#777777\" android:background=\"#FFFFFF\"/>",
                    "<TextView android:textColor=\"#949494\" android:background=\"#FFFFFF\" android:textSize=\"24sp\"/>",
                    "<TextView android:textColor=\"#959595\" android:background=\"#FFFFFF\" android:textSize=\"24sp\"/>",
                    "<TextView android:textColor=\"#949494\" android:background=\"#FFFFFF\" android:textSize=\"23sp\"/>",
                    "<TextView android:textColor=\"#949494\" android:background=\"#FFFFFF\" android:textSize=\"19sp\" android:textStyle=\"bold\"/>",
                    "<TextView android:textColor=\"#959595\" android:background=\"#FFFFFF\" android:textSize=\"19sp\" android:textStyle=\"bold\"/>",
                    "<TextView android:textColor=\"#949494\" android:background=\"#FFFFFF\" android:textSize=\"18sp\" android:textStyle=\"bold\"/>",
                    "<TextView android:textColor=\"#777\" android:background=\"#FFF\"/>",
                    "<TextView android:textColor=\"#FF777777\" android:background=\"#FFFFFFFF\"/>",
                    "<LinearLayout android:background=\"#FFFFFF\">",
                    "<Button android:background=\"#949494\" android:strokeWidth=\"3dp\"/>",
                    "<Button android:background=\"#949494\" android:strokeWidth=\"2dp\"/>",
                    "</LinearLayout>"))
        )
    }

    @Test
    fun colorAloneCarriesNoInformation() {
        // The flagged View and its good twin share id and colour, so the contentDescription alone
        // clears ColorOnlyInformation. The Button and Switch show state by colour alone; the
        // Button's text clears its finding.
        assertEquals(
            listOf(
                "ColorOnlyInformation res/layout/bad.xml:2",
                "ColorOnlyState res/layout/bad.xml:3",
                "ColorOnlyState res/layout/bad.xml:4",
            ),
            lint("ColorOnlyInformation,ColorOnlyState",
                "res/layout/bad.xml" to layout(
                    "<View android:id=\"@+id/status_indicator\" android:background=\"#FF0000\"/>",
                    "<Button android:background=\"#00FF00\"/>",
                    "<Switch android:background=\"#00FF00\"/>"),
                "res/layout/good.xml" to layout(
                    "<View android:id=\"@+id/status_indicator\" android:background=\"#FF0000\" android:contentDescription=\"Offline\"/>",
                    "<Button android:background=\"#00FF00\" android:text=\"Go\"/>"))
        )
    }

    @Test
    fun linksStandOutByMoreThanColor() {
        assertEquals(
            listOf(
                "LinkColorOnlyDifferentiation res/layout/bad.xml:2",
                "LinkInsufficientColorContrast res/layout/bad.xml:2",
                "LinkNoDifferentiation res/layout/bad.xml:3",
            ),
            lint("LinkInsufficientColorContrast,LinkColorOnlyDifferentiation,LinkNoDifferentiation",
                "res/layout/bad.xml" to layout(
                    "<TextView android:autoLink=\"web\" android:textColor=\"#333333\" android:text=\"example.com\"/>",
                    "<TextView android:id=\"@+id/terms_link\" android:text=\"Terms\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:autoLink=\"web\" android:textColor=\"#0645AD\" android:drawableEnd=\"@drawable/ic_open\" android:text=\"example.com\"/>",
                    "<TextView android:text=\"Terms\"/>"))
        )
    }

    @Test
    fun textSizesUseSp() {
        // dp, dip and px are all flagged. A @dimen reference is not flagged, even though no dimens
        // file is written for lint to resolve it.
        assertEquals(
            listOf(
                "UseSpForText res/layout/bad.xml:2",
                "UseSpForText res/layout/bad.xml:3",
                "UseSpForText res/layout/bad.xml:4",
            ),
            lint("UseSpForText",
                "res/layout/bad.xml" to layout(
                    "<TextView android:textSize=\"14dp\"/>",
                    "<TextView android:textSize=\"14dip\"/>",
                    "<TextView android:textSize=\"14px\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:textSize=\"14sp\"/>",
                    "<TextView android:textSize=\"@dimen/body\"/>"))
        )
    }
}
