package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Controls that pick among options or switch a state. */
class SelectionDetectorsTest {

    @Test
    fun checkboxes() {
        assertEquals(
            listOf(
                "CheckboxDuplicateLabel res/layout/bad.xml:5",
                "CheckboxGroupLegendNotCommunicated res/layout/bad.xml:7",
                "CheckboxGroupMissingLabel res/layout/bad.xml:3",
                "CheckboxMissingLabel res/layout/bad.xml:2",
                "CheckboxMissingState res/layout/bad.xml:2",
            ),
            lint("CheckboxMissingState,CheckboxMissingLabel,CheckboxGroupMissingLabel,CheckboxDuplicateLabel," +
                "CheckboxGroupLegendNotCommunicated",
                "res/layout/bad.xml" to layout(
                    "<CheckBox/>",
                    "<LinearLayout>",
                    "<CheckBox android:text=\"Milk\" android:checked=\"false\"/>",
                    "<CheckBox android:text=\"Milk\" android:checked=\"false\"/>",
                    "</LinearLayout>",
                    "<LinearLayout>",
                    "<TextView android:text=\"Extras\"/>",
                    "<CheckBox android:text=\"Cheese\" android:checked=\"true\"/>",
                    "<CheckBox android:text=\"Ham\" android:checked=\"false\"/>",
                    "</LinearLayout>"),
                "res/layout/good.xml" to layout(
                    "<LinearLayout>",
                    "<TextView android:text=\"Extras\" android:accessibilityHeading=\"true\"/>",
                    "<CheckBox android:text=\"Cheese\" android:checked=\"true\"/>",
                    "<CheckBox android:text=\"Ham\" android:checked=\"false\"/>",
                    "</LinearLayout>"))
        )
    }

    @Test
    fun radioButtons() {
        // The empty RadioGroup at 3 is reported only as empty, not as unlabelled or without a
        // selection. The filled group at 4 has no label and both its buttons are unchecked. In
        // good.xml, a TextView just before the group is enough as a label, with no labelFor, and
        // one checked button clears the selection rule. The stray button at 2 breaks four rules at
        // once.
        assertEquals(
            listOf(
                "EmptyRadioGroup res/layout/bad.xml:3",
                "RadioButtonDuplicateLabel res/layout/bad.xml:6",
                "RadioButtonMissingLabel res/layout/bad.xml:2",
                "RadioButtonMissingState res/layout/bad.xml:2",
                "RadioButtonNotInGroup res/layout/bad.xml:2",
                "RadioGroupMissingLabel res/layout/bad.xml:4",
                "RadioGroupNoSelection res/layout/bad.xml:4",
            ),
            lint("RadioButtonMissingState,RadioButtonMissingLabel,RadioGroupMissingLabel,RadioButtonDuplicateLabel," +
                "RadioButtonNotInGroup,EmptyRadioGroup,RadioGroupNoSelection",
                "res/layout/bad.xml" to layout(
                    "<RadioButton/>",
                    "<RadioGroup/>",
                    "<RadioGroup>",
                    "<RadioButton android:text=\"Small\" android:checked=\"false\"/>",
                    "<RadioButton android:text=\"Small\" android:checked=\"false\"/>",
                    "</RadioGroup>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:text=\"Size\"/>",
                    "<RadioGroup>",
                    "<RadioButton android:text=\"Small\" android:checked=\"true\"/>",
                    "<RadioButton android:text=\"Large\" android:checked=\"false\"/>",
                    "</RadioGroup>"))
        )
    }

    @Test
    fun toggleButtons() {
        // Every toggle in bad.xml lacks state, and a Switch counts as a toggle here. The Switch at
        // 3 is named only by its description, so it lacks a visible label. In good.xml,
        // checked="true" carries the state on one Switch. The other passes with no checked
        // attribute; its description reads 'Alerts on', where bad.xml's reads 'Notifications'.
        assertEquals(
            listOf(
                "ToggleButtonMissingName res/layout/bad.xml:2",
                "ToggleButtonMissingState res/layout/bad.xml:2",
                "ToggleButtonMissingState res/layout/bad.xml:3",
                "ToggleButtonMissingState res/layout/bad.xml:4",
                "ToggleButtonMissingVisibleLabel res/layout/bad.xml:3",
            ),
            lint("ToggleButtonMissingName,ToggleButtonMissingVisibleLabel,ToggleButtonMissingState",
                "res/layout/bad.xml" to layout(
                    "<ToggleButton/>",
                    "<Switch android:contentDescription=\"Wi-Fi\"/>",
                    "<Switch android:text=\"Alerts\" android:contentDescription=\"Notifications\"/>"),
                "res/layout/good.xml" to layout(
                    "<Switch android:text=\"Wi-Fi\" android:checked=\"true\"/>",
                    "<Switch android:text=\"Alerts\" android:contentDescription=\"Alerts on\"/>"))
        )
    }

    @Test
    fun switchNeedsContentDescription() {
        // Visible text alone does not satisfy this rule: only the Switch with a contentDescription
        // passes.
        assertEquals(
            listOf("MissingSwitchLabel res/layout/bad.xml:2"),
            lint("MissingSwitchLabel",
                "res/layout/bad.xml" to layout("<Switch android:text=\"Wi-Fi\"/>"),
                "res/layout/good.xml" to layout("<Switch android:contentDescription=\"Wi-Fi\"/>"))
        )
    }

    @Test
    fun spinners() {
        // The bare Spinner at 2 lacks both a label and entries. The one at 3 has a description and
        // entries, so it passes the name rule but still lacks a visible label. In good.xml, a
        // TextView whose labelFor uses the @+id form clears that.
        assertEquals(
            listOf(
                "SpinnerMissingLabelAssociation res/layout/bad.xml:2",
                "SpinnerMissingVisibleLabelAssociation res/layout/bad.xml:3",
                "SpinnerNoEntries res/layout/bad.xml:2",
            ),
            lint("SpinnerMissingLabelAssociation,SpinnerMissingVisibleLabelAssociation,SpinnerNoEntries",
                "res/layout/bad.xml" to layout(
                    "<Spinner/>",
                    "<Spinner android:contentDescription=\"Country\" android:entries=\"@array/countries\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:labelFor=\"@+id/country\" android:text=\"Country\"/>",
                    "<Spinner android:id=\"@+id/country\" android:entries=\"@array/countries\"/>"))
        )
    }
}
