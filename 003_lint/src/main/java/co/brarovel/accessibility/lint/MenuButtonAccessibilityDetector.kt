/*
 * Finds button tags that look like menu triggers and reviews their accessible label under two
 * issues. visitElement calls isMenuButton, which looks for menu-like words in raw attribute
 * values. Only if that succeeds does it call checkMenuButtonAccessibility, which picks the label
 * and passes it to isDescriptiveMenuButtonLabel and indicatesClickableAction. The unclear-purpose
 * warning needs a label, but the informational action check runs for every element not marked
 * importantForAccessibility="no". One button can therefore receive both reports.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Detector for menu buttons that don't follow TalkBack accessibility guidelines
 *
 * Rules enforced:
 * - Menu Button Purpose should be explicit (what menu opens, not "this is a menu")
 * - Menu Button label should indicate it's actionable
 */
class MenuButtonAccessibilityDetector : LayoutDetector() {
    /**
     * Two issues share this detector: a priority 5 WARNING for vague labels and a priority 2
     * INFORMATIONAL note for labels without action wording.
     */
    companion object {
        // Menu button purpose should be explicit
        val ISSUE_MENU_BUTTON_UNCLEAR_PURPOSE =
            Issue.create(
                id = "MenuButtonUnclearPurpose",
                briefDescription = "Menu button purpose unclear",
                explanation =
                    """
                    Menu button labels should clearly describe what menu they open, not just that they are menus.
                    
                    Instead of generic labels like "Menu" or "More", use descriptive labels like:
                    - "Open navigation menu"
                    - "User account options"
                    - "Settings and preferences"
                    
                    This helps screen reader users understand what they'll find in the menu.
                    """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation =
                    Implementation(
                        MenuButtonAccessibilityDetector::class.java,
                        Scope.RESOURCE_FILE_SCOPE,
                    ),
            )

        val ISSUE_MENU_BUTTON_MISSING_ACTION_INDICATION =
            Issue.create(
                id = "MenuButtonMissingActionIndication",
                briefDescription = "Menu button doesn't indicate it's actionable",
                explanation =
                    """
                    Menu button labels should indicate that they perform an action when activated.

                    Consider using action words like "Open", "Show", "Access" in the label to make it clear
                    that the button is interactive.

                    Examples:
                    - "Open settings menu" instead of "Settings"
                    - "Show more options" instead of "Options"
                    """.trimIndent(),
                category = Category.A11Y,
                priority = 2,
                severity = Severity.INFORMATIONAL,
                implementation =
                    Implementation(
                        MenuButtonAccessibilityDetector::class.java,
                        Scope.RESOURCE_FILE_SCOPE,
                    ),
            )
    }

    /**
     * Tag names are matched exactly, so the AppCompat and Material classes are listed by fully
     * qualified name; other subclasses are not visited.
     */
    override fun getApplicableElements(): Collection<String> =
        listOf(
            "Button",
            "ImageButton",
            "androidx.appcompat.widget.AppCompatButton",
            "androidx.appcompat.widget.AppCompatImageButton",
            "com.google.android.material.button.MaterialButton",
            "com.google.android.material.floatingactionbutton.FloatingActionButton",
        )

    override fun visitElement(
        context: XmlContext,
        element: Element,
    ) {
        if (isMenuButton(element)) {
            checkMenuButtonAccessibility(context, element)
        }
    }

    /**
     * Checks if the element appears to be a menu button based on attributes and context
     */
    private fun isMenuButton(element: Element): Boolean {
        val androidNS = "http://schemas.android.com/apk/res/android"
        // Values are read raw through the android namespace, so id and src keep their resource
        // prefixes, such as "@+id/btnMore" or "@drawable/ic_dots".
        val id = element.getAttributeNS(androidNS, "id")
        val contentDescription = element.getAttributeNS(androidNS, "contentDescription")
        val text = element.getAttributeNS(androidNS, "text")
        val src = element.getAttributeNS(androidNS, "src")
        val onClick = element.getAttributeNS(androidNS, "onClick")

        // Check for menu-related identifiers
        val menuIndicators =
            listOf(
                "menu",
                "more",
                "options",
                "overflow",
                "dots",
                "hamburger",
                "drawer",
            )

        // The values are concatenated without separators and lowercased, and any indicator
        // substring qualifies: "@+id/btnOptions" matches "options", and a text of "Learn more"
        // matches "more".
        val textContent = (id + contentDescription + text + src + onClick).lowercase()

        return menuIndicators.any { textContent.contains(it) }
    }

    /**
     * Comprehensive menu button accessibility checking
     */
    private fun checkMenuButtonAccessibility(
        context: XmlContext,
        element: Element,
    ) {
        val androidNS = "http://schemas.android.com/apk/res/android"
        val importantForAccessibility = element.getAttributeNS(androidNS, "importantForAccessibility")

        // Only the exact value "no" skips the button; other values such as "noHideDescendants" are
        // still checked.
        if (importantForAccessibility == "no") return

        // Both raw values pass through AndroidLintUtils.resolveString before being used as the
        // label.
        val contentDescription = AndroidLintUtils.resolveString(context, element.getAttributeNS(androidNS, "contentDescription"))
        val text = AndroidLintUtils.resolveString(context, element.getAttributeNS(androidNS, "text"))

        // Determine the accessible label
        var hasLabel = false
        var labelText = ""

        // contentDescription takes precedence, and text is used only when the description resolves
        // to empty; with neither, labelText stays empty.
        if (contentDescription.isNotEmpty()) {
            hasLabel = true
            labelText = contentDescription
        } else if (text.isNotEmpty()) {
            hasLabel = true
            labelText = text
        }

        // Menu button purpose should be explicit
        if (hasLabel && labelText.isNotEmpty()) {
            // Example: "More" is generic and "Profile" is one word with no descriptive term, so
            // both are reported; "User profile" passes as multi-word.
            if (!isDescriptiveMenuButtonLabel(labelText)) {
                context.report(
                    ISSUE_MENU_BUTTON_UNCLEAR_PURPOSE,
                    element,
                    context.getElementLocation(element),
                    "Menu button label '$labelText' should clearly describe what menu it opens " +
                        "(e.g., 'Open navigation menu', 'More options', 'Settings menu').",
                )
            }
        }

        // Check for action indication (informational)
        if (!indicatesClickableAction(labelText)) {
            // Runs even without a label: an empty labelText contains no action word, so an
            // unlabelled menu button always gets this informational report.
            context.report(
                ISSUE_MENU_BUTTON_MISSING_ACTION_INDICATION,
                element,
                context.getElementLocation(element),
                "Menu button should indicate it's actionable. " +
                    "Consider adding 'Open', 'Show', or 'Menu' to the label.",
            )
        }
    }

    /**
     * Checks if the menu button has a descriptive label
     */
    private fun isDescriptiveMenuButtonLabel(text: String): Boolean {
        // Trimmed and lowercased, so "  MENU " compares equal to the generic "menu".
        val normalizedText = text.lowercase().trim()

        // Check for generic terms that don't clearly indicate menu purpose
        val genericTerms =
            listOf(
                "menu",
                "button",
                "click",
                "tap",
                "more",
                "...", // three dots
                "•••", // bullet dots
                "⋮", // vertical ellipsis
            )

        // Exact match only: "Menu" fails here, but "Main menu" moves on and passes. A label under
        // three characters, such as "Go", fails whatever its content.
        if (normalizedText in genericTerms || normalizedText.length < 3) {
            return false
        }

        // Look for specific indicators
        val descriptiveTerms =
            listOf(
                "navigation",
                "settings",
                "options",
                "main menu",
                "user menu",
                "overflow",
                "actions",
                "tools",
                "help",
            )

        // A single-word label passes only through a descriptive term, so "Settings" passes and
        // "Profile" does not. Any label containing a space yields more than one piece, so "Click
        // me" counts as descriptive.
        return descriptiveTerms.any { normalizedText.contains(it) } ||
            normalizedText.split(" ").size > 1 // Multi-word labels are often descriptive
    }

    /**
     * Checks if the label indicates clickable action
     */
    private fun indicatesClickableAction(text: String): Boolean {
        // Lowercased but not trimmed, because a substring search is unaffected by surrounding
        // spaces.
        val normalizedText = text.lowercase()

        val actionWords =
            listOf(
                "open",
                "show",
                "toggle",
                "expand",
                "display",
                "access",
                "menu",
                "options",
                "navigation",
            )

        // Any substring hit counts: "Options" or "Main menu" pass, while "Settings" or "Profile"
        // trigger the informational report. Because "menu" is an action word, a label rejected
        // above as the generic "menu" still passes here.
        return actionWords.any { normalizedText.contains(it) }
    }
}
