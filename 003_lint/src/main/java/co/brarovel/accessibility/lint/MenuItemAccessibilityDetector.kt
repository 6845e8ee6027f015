/*
 * Checks menu resource XML for accessibility problems. Lint hands over each <item> and <menu>
 * element, and visitElement sends it by tag name to one of two checks. The item check picks one
 * label, taking the title first and then the contentDescription. It tests that label against
 * generic words and submenu keywords, and tests checkable items for words that name their current
 * state. The container check counts direct items plus items inside groups. No state is kept
 * between visits, so each element is judged alone, and a submenu's own <menu> is checked like any
 * other.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import com.android.resources.ResourceFolderType
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.ResourceXmlDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Lint detector for menu item accessibility issues.
 * 
 * Checks that menu items have appropriate labels and accessibility information.
 */
class MenuItemAccessibilityDetector : ResourceXmlDetector() {

    /**
     * Four issues share this class as their implementation with resource-file scope. Unclear role
     * and missing state are warnings at priority 5; missing submenu indication and empty menu are
     * informational at priority 2.
     */
    companion object {
        val ISSUE_MENU_ITEM_UNCLEAR_ROLE = Issue.create(
            id = "MenuItemUnclearRole",
            briefDescription = "Menu item role/purpose unclear",
            explanation = """
                Menu item labels should clearly communicate the action or purpose of the item.
                
                Avoid generic terms like "item", "option", "click", etc.
                Use descriptive labels like "Save document", "Delete item", "Share content".
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                MenuItemAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_MENU_ITEM_MISSING_SUBMENU_INDICATION = Issue.create(
            id = "MenuItemMissingSubmenuIndication",
            briefDescription = "Menu item with submenu doesn't indicate this",
            explanation = """
                Menu items that contain submenus should indicate this in their label to help users understand 
                the menu structure.
                
                Consider labels like "Settings menu" instead of just "Settings".
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(
                MenuItemAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_MENU_ITEM_MISSING_STATE_INFO = Issue.create(
            id = "MenuItemMissingStateInfo",
            briefDescription = "Checkable menu item missing state information",
            explanation = """
                Checkable menu items should indicate current state (checked/unchecked) in the label 
                or contentDescription.
                
                This helps screen reader users understand the current state of toggleable options.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                MenuItemAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )

        val ISSUE_EMPTY_MENU = Issue.create(
            id = "EmptyMenu",
            briefDescription = "Menu contains no items",
            explanation = """
                Empty menus provide no value to users and should be removed or populated with menu items.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(
                MenuItemAccessibilityDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Lint calls visitElement only for elements with these tag names, so both names are needed for
     * the item and container checks to run.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("item", "menu")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // Only check menu files. The folder type is asked for, so qualified menu folders such as
        // menu-v21 count too; files outside them are ignored for both items and menus.
        if (context.resourceFolderType != ResourceFolderType.MENU) return
        
        // Only the two names from getApplicableElements can reach this point, so the when needs no
        // else branch.
        when (element.tagName) {
            "item" -> {
                checkMenuItem(context, element)
            }
            "menu" -> {
                checkMenuContainer(context, element)
            }
        }
    }

    /**
     * The three checks below run independently, so one item can produce up to three reports.
     */
    private fun checkMenuItem(context: XmlContext, element: Element) {
        // Attributes are looked up by namespace URI, so whatever prefix the file binds to it still
        // matches; DOM returns an empty string for an absent attribute.
        val androidNs = "http://schemas.android.com/apk/res/android"
        val title = AndroidLintUtils.resolveString(context, element.getAttributeNS(androidNs, "title"))
        val contentDescription = AndroidLintUtils.resolveString(context, element.getAttributeNS(androidNs, "contentDescription"))
        
        // Check if menu item role/purpose is clear
        val label = when {
            // The title wins even when a contentDescription exists: title "Item" with
            // contentDescription "Delete photo" gives label "item" and is still reported.
            title.isNotEmpty() -> title
            contentDescription.isNotEmpty() -> contentDescription
            else -> ""
        }
        
        // An item with neither attribute gets the label "", which fails the length test, so it is
        // reported with an empty quoted label in the message.
        if (!hasAppropriateMenuRole(label)) {
            context.report(
                ISSUE_MENU_ITEM_UNCLEAR_ROLE,
                element,
                context.getElementLocation(element),
                "Menu item label '${label}' should clearly communicate its purpose or action. " +
                "Consider more descriptive text."
            )
        }
        
        // Check if menu item with submenu indicates this
        val hasSubmenu = hasChildElements(element, "menu")
        // Only a direct <menu> child counts. For example, "Settings" with a child menu is
        // reported, while "More settings" passes because it contains "more".
        if (hasSubmenu && !indicatesSubmenu(label)) {
            context.report(
                ISSUE_MENU_ITEM_MISSING_SUBMENU_INDICATION,
                element,
                context.getElementLocation(element),
                "Menu item with submenu should indicate this in its label " +
                "(e.g., 'Settings menu' or 'More options')."
            )
        }
        
        // Check if checkable menu items indicate state
        val isCheckable = element.getAttributeNS(androidNs, "checkable") == "true"
        // Only the literal text "true" counts, so a value given as a resource reference is read as
        // false.
        val isChecked = element.getAttributeNS(androidNs, "checked") == "true"
        
        if (isCheckable) {
            // Unlike the role check, title and contentDescription are tested separately here, and
            // either one naming the state is enough to avoid a report.
            val titleIndicatesState = title.isNotEmpty() && indicatesCheckableState(title, isChecked)
            val contentDescIndicatesState = contentDescription.isNotEmpty() && indicatesCheckableState(contentDescription, isChecked)
            
            if (!titleIndicatesState && !contentDescIndicatesState) {
                context.report(
                    ISSUE_MENU_ITEM_MISSING_STATE_INFO,
                    element,
                    context.getElementLocation(element),
                    "Checkable menu item should indicate its current state in the label or contentDescription."
                )
            }
        }
    }

    /**
     * Runs for every <menu>, including one nested inside an item as a submenu.
     */
    private fun checkMenuContainer(context: XmlContext, element: Element) {
        // Check for empty menus
        val menuItems = getChildElements(element, "item") + getChildElements(element, "group").flatMap { getChildElements(it, "item") }
        // Direct <item> children count, and so do the items of its <group>s.
        if (menuItems.isEmpty()) {
            // A menu whose only child is an empty <group> has no items by this count and is
            // reported.
            context.report(
                ISSUE_EMPTY_MENU,
                element,
                context.getElementLocation(element),
                "Empty menu provides no value to users. Consider removing or adding menu items."
            )
        }
    }

    /**
     * Skips text and comment nodes through the Element test and returns at the first direct child
     * with a matching tag; grandchildren are never examined.
     */
    private fun hasChildElements(element: Element, tagName: String): Boolean {
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child is Element && child.tagName == tagName) {
                return true
            }
        }
        return false
    }

    /**
     * Collects matching direct children in document order into a new list, which is empty when
     * none match.
     */
    private fun getChildElements(element: Element, tagName: String): List<Element> {
        val children = mutableListOf<Element>()
        val nodeList = element.childNodes
        for (i in 0 until nodeList.length) {
            val child = nodeList.item(i)
            if (child is Element && child.tagName == tagName) {
                children.add(child)
            }
        }
        return children
    }

    private fun hasAppropriateMenuRole(text: String): Boolean {
        // Trimming and lowercasing make " OK " match the generic term "ok".
        val normalizedText = text.lowercase().trim()
        val genericTerms = listOf("item", "option", "click", "tap", "button", "menu", "a", "an", "the", "ok", "go", "do")
        // The length test already rejects "" and "a". The term test compares the whole string, so
        // "Save item" passes while "Item" fails.
        return normalizedText.length >= 2 && normalizedText !in genericTerms
    }

    /**
     * Substring matching: "Submenu" passes, and so does "More settings". "Option" fails because
     * only the plural "options" is listed.
     */
    private fun indicatesSubmenu(text: String): Boolean {
        val normalizedText = text.lowercase()
        return normalizedText.contains("menu") ||
                normalizedText.contains("more") ||
                normalizedText.contains("options") ||
                normalizedText.contains("submenu")
    }

    /**
     * isChecked picks which word set is required, so the label must match the declared state:
     * "Wi-Fi on" passes for a checked item but fails for an unchecked one.
     */
    private fun indicatesCheckableState(text: String, isChecked: Boolean): Boolean {
        val normalizedText = text.lowercase()
        return if (isChecked) {
            // Substring matches apply here too, except that "on" must be a whole word, so
            // "Notifications" does not satisfy this branch.
            normalizedText.contains("checked") ||
                    normalizedText.contains("selected") ||
                    normalizedText.contains("enabled") ||
                    Regex("\\bon\\b").containsMatchIn(normalizedText)
        } else {
            // An item without android:checked="true" is treated as unchecked, so its label must
            // contain one of these words ("off" as a whole word).
            normalizedText.contains("unchecked") ||
                    normalizedText.contains("unselected") ||
                    normalizedText.contains("disabled") ||
                    Regex("\\boff\\b").containsMatchIn(normalizedText)
        }
    }
}
