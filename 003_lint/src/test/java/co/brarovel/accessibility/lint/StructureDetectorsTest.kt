package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Headings, accordions, tabs, tables, links and menus. */
class StructureDetectorsTest {

    @Test
    fun headings() {
        // Each bad line trips the rule by one cue alone: heading-like text, bold even inside
        // bold|italic, a 22sp size, or the id page_title. 'Hello' at 14sp passes, and
        // accessibilityHeading="true" clears even the heading-like text.
        assertEquals(
            listOf(
                "HeadingMissingAttribute res/layout/bad.xml:2",
                "HeadingMissingAttribute res/layout/bad.xml:3",
                "HeadingMissingAttribute res/layout/bad.xml:4",
                "HeadingMissingAttribute res/layout/bad.xml:5",
            ),
            lint("HeadingMissingAttribute",
                "res/layout/bad.xml" to layout(
                    "<TextView android:text=\"Account settings\"/>",
                    "<TextView android:text=\"Hello\" android:textStyle=\"bold|italic\"/>",
                    "<TextView android:text=\"Hello\" android:textSize=\"22sp\"/>",
                    "<TextView android:id=\"@+id/page_title\" android:text=\"Hello\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:text=\"Account settings\" android:accessibilityHeading=\"true\"/>",
                    "<TextView android:text=\"Hello\" android:textSize=\"14sp\"/>"))
        )
    }

    @Test
    fun accordions() {
        // The LinearLayout's only attribute is the id faq_accordion, and it lacks both a name and
        // state. The ExpandableListView has a name but no state. 'Shipping questions, collapsed'
        // clears both rules.
        assertEquals(
            listOf(
                "AccordionMissingAccessibleName res/layout/bad.xml:2",
                "AccordionMissingState res/layout/bad.xml:2",
                "AccordionMissingState res/layout/bad.xml:3",
            ),
            lint("AccordionMissingAccessibleName,AccordionMissingState",
                "res/layout/bad.xml" to layout(
                    "<LinearLayout android:id=\"@+id/faq_accordion\"/>",
                    "<ExpandableListView android:contentDescription=\"Questions\"/>"),
                "res/layout/good.xml" to layout(
                    "<LinearLayout android:id=\"@+id/faq_accordion\" android:contentDescription=\"Shipping questions, collapsed\"/>"))
        )
    }

    @Test
    fun tabs() {
        // 'Home tab, selected' is incomplete, while adding '1 of 3' passes. A bare ViewPager2
        // counts as missing tab info, and a polite live region clears it.
        assertEquals(
            listOf(
                "TabIncompleteAccessibilityInfo res/layout/bad.xml:3",
                "TabMissingAccessibilityInfo res/layout/bad.xml:2",
                "TabMissingAccessibilityInfo res/layout/bad.xml:4",
            ),
            lint("TabMissingAccessibilityInfo,TabIncompleteAccessibilityInfo",
                "res/layout/bad.xml" to layout(
                    "<com.google.android.material.tabs.TabLayout/>",
                    "<com.google.android.material.tabs.TabLayout android:contentDescription=\"Home tab, selected\"/>",
                    "<androidx.viewpager2.widget.ViewPager2/>"),
                "res/layout/good.xml" to layout(
                    "<com.google.android.material.tabs.TabLayout android:contentDescription=\"Home tab, selected, 1 of 3\"/>",
                    "<androidx.viewpager2.widget.ViewPager2 android:accessibilityLiveRegion=\"polite\"/>"))
        )
    }

    /**
     * In bad.xml, the self-closing table at 2 is reported only as empty. The table at 3 lacks a
     * description and headers, since its first-row cell 'Ann' at 5 is plain text. Each cell of the
     * second row, at 8, 9 and 10, lacks a header association. The bare TextView at 9 also lacks
     * content, and the description 'Ann Lin' at 10 does not clear it. The empty row at 12 is
     * reported. The grid at 14 lacks rowCount and columnCount, and its cell at 15 lacks a
     * position. The button at 18 in the horizontal row lacks sort role and state.
     */
    @Test
    fun dataTables() {
        // In good.xml, a bold first-row cell gives the table headers, and 'Ann, Name column' gives
        // the association. The grid sets counts and cell positions. The vertical row's button says
        // 'column header, sorted ascending', and a TextView outside any table draws no report.
        assertEquals(
            listOf(
                "GridCellMissingPosition res/layout/bad.xml:15",
                "GridMissingStructure res/layout/bad.xml:14",
                "SortableHeaderMissingRole res/layout/bad.xml:18",
                "SortableHeaderMissingState res/layout/bad.xml:18",
                "TableCellMissingContent res/layout/bad.xml:9",
                "TableCellMissingHeaderAssociation res/layout/bad.xml:8",
                "TableCellMissingHeaderAssociation res/layout/bad.xml:9",
                "TableCellMissingHeaderAssociation res/layout/bad.xml:10",
                "TableEmpty res/layout/bad.xml:2",
                "TableEmptyRow res/layout/bad.xml:12",
                "TableMissingDescription res/layout/bad.xml:3",
                "TableMissingHeaders res/layout/bad.xml:3",
            ),
            lint("TableMissingHeaders,TableCellMissingHeaderAssociation,TableMissingDescription,TableEmpty,TableEmptyRow," +
                "TableCellMissingContent,GridMissingStructure,GridCellMissingPosition,SortableHeaderMissingState," +
                "SortableHeaderMissingRole",
                "res/layout/bad.xml" to layout(
                    "<TableLayout/>",
                    "<TableLayout>",
                    "<TableRow>",
                    "<TextView android:text=\"Ann\"/>",
                    "</TableRow>",
                    "<TableRow>",
                    "<TextView android:text=\"42\"/>",
                    "<TextView/>",
                    "<TextView android:text=\"Lin\" android:contentDescription=\"Ann Lin\"/>",
                    "</TableRow>",
                    "<TableRow/>",
                    "</TableLayout>",
                    "<GridLayout>",
                    "<TextView android:text=\"A\"/>",
                    "</GridLayout>",
                    // A header row: each header is reported once.
                    "<LinearLayout android:orientation=\"horizontal\">",
                    "<Button android:text=\"Sort by date\"/>",
                    "</LinearLayout>"),
                "res/layout/good.xml" to layout(
                    "<TableLayout android:contentDescription=\"Scores table\">",
                    "<TableRow>",
                    "<TextView android:text=\"Name\" android:textStyle=\"bold\"/>",
                    "</TableRow>",
                    "<TableRow>",
                    "<TextView android:text=\"Ann\" android:contentDescription=\"Ann, Name column\"/>",
                    "</TableRow>",
                    "</TableLayout>",
                    "<GridLayout android:rowCount=\"1\" android:columnCount=\"1\">",
                    "<TextView android:text=\"A\" android:layout_row=\"0\" android:layout_column=\"0\"/>",
                    "</GridLayout>",
                    "<LinearLayout android:orientation=\"vertical\">",
                    "<Button android:text=\"Date\" android:contentDescription=\"Date column header, sorted ascending\"/>",
                    "</LinearLayout>",
                    "<TextView android:text=\"Description\"/>"))
        )
    }

    @Test
    fun linksSayWhereTheyGo() {
        // 'Click here' is reported, and so is a clickable Button with id visit_site but no
        // description. 'Read our privacy policy' passes, as does a description naming the
        // destination.
        assertEquals(
            listOf(
                "LinkRolePurpose res/layout/bad.xml:2",
                "LinkRolePurpose res/layout/bad.xml:3",
            ),
            lint("LinkRolePurpose",
                "res/layout/bad.xml" to layout(
                    "<TextView android:autoLink=\"web\" android:text=\"Click here\"/>",
                    "<Button android:id=\"@+id/visit_site\" android:clickable=\"true\"/>"),
                "res/layout/good.xml" to layout(
                    "<TextView android:autoLink=\"web\" android:text=\"Read our privacy policy\"/>",
                    "<Button android:id=\"@+id/visit_site\" android:clickable=\"true\" android:contentDescription=\"Open the store website\"/>"))
        )
    }

    @Test
    fun menuButtons() {
        assertEquals(
            listOf(
                "MenuButtonMissingActionIndication res/layout/bad.xml:3",
                "MenuButtonUnclearPurpose res/layout/bad.xml:2",
                "MenuButtonUnclearPurpose res/layout/bad.xml:3",
                "MenuButtonUnclearPurpose res/layout/bad.xml:4",
            ),
            lint("MenuButtonUnclearPurpose,MenuButtonMissingActionIndication",
                "res/values/strings.xml" to "<resources><string name=\"open_navigation_menu\">Menu</string></resources>",
                "res/layout/bad.xml" to layout(
                    "<ImageButton android:id=\"@+id/menu_button\" android:contentDescription=\"Menu\"/>",
                    "<Button android:id=\"@+id/more\" android:text=\"Extras\"/>",
                    "<ImageButton android:id=\"@+id/menu_button\" android:contentDescription=\"@string/open_navigation_menu\"/>"),
                "res/layout/good.xml" to layout(
                    "<ImageButton android:id=\"@+id/menu_button\" android:contentDescription=\"Open navigation menu\"/>"))
        )
    }

    @Test
    fun menuItems() {
        val menu = "<menu xmlns:android=\"$ANDROID_NS\">\n"
        assertEquals(
            listOf(
                "EmptyMenu res/menu-v21/bad.xml:1",
                "EmptyMenu res/menu/bad.xml:4",
                "MenuItemMissingStateInfo res/menu/bad.xml:6",
                "MenuItemMissingStateInfo res/menu/bad.xml:7",
                "MenuItemMissingSubmenuIndication res/menu/bad.xml:3",
                "MenuItemUnclearRole res/menu/bad.xml:2",
            ),
            lint("MenuItemUnclearRole,MenuItemMissingSubmenuIndication,MenuItemMissingStateInfo,EmptyMenu",
                "res/values/strings.xml" to "<resources><string name=\"sound_on\">Sound</string></resources>",
                "res/menu-v21/bad.xml" to "<menu xmlns:android=\"$ANDROID_NS\"/>",
                "res/menu/bad.xml" to menu + """
                    <item android:title="Item"/>
                    <item android:title="Share">
                    <menu/>
                    </item>
                    <item android:title="Dark theme" android:checkable="true"/>
                    <item android:title="@string/sound_on" android:checkable="true" android:checked="true"/>
                    </menu>""".trimIndent(),
                "res/menu/good.xml" to menu + """
                    <item android:title="Share options">
                    <menu><item android:title="Email"/></menu>
                    </item>
                    <item android:title="Dark theme off" android:checkable="true"/>
                    </menu>""".trimIndent(),
                "res/menu/grouped.xml" to menu + "<group><item android:title=\"Print\"/></group>\n</menu>")
        )
    }
}
