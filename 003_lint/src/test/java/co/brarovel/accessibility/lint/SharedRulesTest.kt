/*
 * Lints a bad and a good layout per shared rule, with several detector ids enabled at once, and
 * compares the reports by issue id, path and line.
 */
package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules that many detectors rest on: opting out of accessibility, suppression and labelFor. */
class SharedRulesTest {

    @Test
    fun onlyImportantForAccessibilityNoExemptsAControl() {
        val controls = listOf("<Switch", "<SeekBar", "<ToggleButton", "<Spinner", "<EditText android:hint=\"Name\"", "<RatingBar")
        fun controlsWith(value: String) = layout(*controls.map { "$it android:importantForAccessibility=\"$value\"/>" }.toTypedArray())
        // With noHideDescendants nothing is exempt, and the six controls give nine reports. The
        // Switch at 2 and the ToggleButton at 4 each trip both the switch and toggle rules, and
        // the SeekBar at 3 trips both the SeekBar and rating rules. The EditText's hint does not
        // count as a visible label. good.xml uses the exact value no, and nothing in it is
        // reported.
        assertEquals(
            listOf(
                "MissingSwitchLabel res/layout/bad.xml:2",
                "MissingSwitchLabel res/layout/bad.xml:4",
                "RatingControlMissingName res/layout/bad.xml:3",
                "RatingControlMissingName res/layout/bad.xml:7",
                "SeekBarMissingLabelForAssociation res/layout/bad.xml:3",
                "SpinnerMissingLabelAssociation res/layout/bad.xml:5",
                "TextFieldMissingVisibleLabelAssociation res/layout/bad.xml:6",
                "ToggleButtonMissingName res/layout/bad.xml:2",
                "ToggleButtonMissingName res/layout/bad.xml:4",
            ),
            lint("MissingSwitchLabel,SeekBarMissingLabelForAssociation,ToggleButtonMissingName,SpinnerMissingLabelAssociation," +
                "TextFieldMissingVisibleLabelAssociation,RatingControlMissingName",
                "res/layout/bad.xml" to controlsWith("noHideDescendants"),
                "res/layout/good.xml" to controlsWith("no"))
        )
    }

    @Test
    fun missingContentDescriptionSuppressionCoversImageChecks() {
        // Ignoring another id, such as HardcodedText, suppresses nothing. Listing
        // MissingContentDescription, alone or after a comma and a space, silences both image
        // checks.
        assertEquals(
            listOf(
                "ActiveImageDescription res/layout/bad.xml:3",
                "InformativeImageDescription res/layout/bad.xml:2",
            ),
            lint("InformativeImageDescription,ActiveImageDescription",
                "res/layout/bad.xml" to layout(
                    "<ImageView tools:ignore=\"HardcodedText\"/>",
                    "<ImageButton android:contentDescription=\"Red star\" tools:ignore=\"HardcodedText\"/>"),
                "res/layout/good.xml" to layout(
                    "<ImageView tools:ignore=\"HardcodedText, MissingContentDescription\"/>",
                    "<ImageButton android:contentDescription=\"Red star\" tools:ignore=\"MissingContentDescription\"/>"))
        )
    }

    @Test
    fun labelForAssociations() {
        // good.xml mixes @+id and @id on both sides, so either form matches, and an
        // AppCompatTextView counts as a label.
        assertEquals(
            listOf("SeekBarMissingLabelForAssociation res/layout/bad.xml:3"),
            lint("SeekBarMissingLabelForAssociation",
                "res/layout/bad.xml" to layout(
                    // Only TextViews are labels.
                    "<Button android:labelFor=\"@id/c\" android:text=\"C\"/>",
                    "<SeekBar android:id=\"@+id/c\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:labelFor=\"@+id/a\" android:text=\"A\"/>",
                    "<SeekBar android:id=\"@id/a\"/>",
                    "<androidx.appcompat.widget.AppCompatTextView android:labelFor=\"@id/b\" android:text=\"B\"/>",
                    "<SeekBar android:id=\"@+id/b\"/>"))
        )
    }
}
