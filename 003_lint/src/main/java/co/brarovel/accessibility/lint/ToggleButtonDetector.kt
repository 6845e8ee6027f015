/*
 * Runs lint checks on layout XML elements whose tag is a toggle-style widget or group, flagging a
 * missing accessible name, a missing visible label and missing state information. Lint asks
 * getApplicableElements which tags to watch, then calls visitElement once per match, which hands
 * off to checkToggleButtonAccessibility. That method reads android-namespace attributes, derives
 * three independent booleans and reports each failing one as a separate issue. Nothing is stored
 * between visits, so elements are judged one at a time.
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
 * Detects toggle buttons (ToggleButton, Switch, CheckBox, etc.) that may have 
 * accessibility violations.
 * Ensures toggle buttons have proper accessible names, visible labels, and state information.
 */
class ToggleButtonDetector : Detector(), XmlScanner {

    /**
     * All three issues point back to this detector with RESOURCE_FILE_SCOPE, so lint runs it over
     * resource XML files; the missing-name issue has priority 8 and the other two have 5.
     */
    companion object {
        val ISSUE_TOGGLE_MISSING_NAME = Issue.create(
            id = "ToggleButtonMissingName",
            briefDescription = "Toggle button missing accessible name",
            explanation = """
                Toggle buttons must communicate an accessible name for screen readers.
                Use android:text for visible labels or android:contentDescription
                to provide a meaningful description of the toggle's purpose.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                ToggleButtonDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE,
            )
        )

        val ISSUE_TOGGLE_MISSING_VISIBLE_LABEL = Issue.create(
            id = "ToggleButtonMissingVisibleLabel",
            briefDescription = "Toggle button missing visible label",
            explanation = """
                Toggle buttons must have visible labels that are correctly associated.
                Use android:text to provide a visible label that describes the toggle's function.
                This label should be programmatically associated with the control.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ToggleButtonDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE,
            )
        )

        val ISSUE_TOGGLE_MISSING_STATE = Issue.create(
            id = "ToggleButtonMissingState",
            briefDescription = "Toggle button missing state information",
            explanation = """
                Toggle buttons must communicate current state (on/off, checked/unchecked).
                Use android:checked attribute, android:textOn/android:textOff for different states,
                or include state information in the accessibility label.
                """,
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                ToggleButtonDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE,
            )
        )
    }

    override fun getApplicableElements(): Collection<String> {
        // Tags match by exact name, so library widgets must appear fully qualified. The two group
        // containers are checked as elements themselves, using their own attributes, not their
        // children's.
        return listOf(
            "ToggleButton",
            "Switch",
            "CheckBox",
            "RadioButton",
            "androidx.appcompat.widget.SwitchCompat",
            "com.google.android.material.switchmaterial.SwitchMaterial",
            "com.google.android.material.button.MaterialButtonToggleGroup",
            "com.google.android.material.chip.ChipGroup"
        )
    }

    /**
     * Each call is independent and only delegates, so the same rules apply to every listed tag.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        checkToggleButtonAccessibility(context, element)
    }

    private fun checkToggleButtonAccessibility(context: XmlContext, element: Element) {
        // Only attributes bound to this namespace URI are read, so an unprefixed text attribute is
        // never seen.
        val androidNs = "http://schemas.android.com/apk/res/android"

        // getAttributeNS returns an empty string for a missing attribute, so every later emptiness
        // test treats absent and empty values alike.
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        val text = element.getAttributeNS(androidNs, "text")
        val importantForAccessibility = element.getAttributeNS(androidNs, "importantForAccessibility")

        // Skip if explicitly marked as not important for accessibility
        if (importantForAccessibility == "no") {
            // Only the exact value "no" skips the element; "auto", "yes" or "noHideDescendants"
            // still go through all three checks.
            return
        }

        // Check for accessible name (either contentDescription or text)
        val hasAccessibleName = contentDescription.isNotEmpty() || text.isNotEmpty()
        
        // Check for visible label
        val hasVisibleLabel = text.isNotEmpty()

        // Check for state information
        val checked = element.getAttributeNS(androidNs, "checked")
        // textOn and textOff each count on their own, so setting just one of them satisfies the
        // state check.
        val textOn = element.getAttributeNS(androidNs, "textOn")
        val textOff = element.getAttributeNS(androidNs, "textOff")
        
        // android:checked counts by presence alone, so checked="false" also satisfies this. The
        // contentDescription keywords are case-insensitive substring matches, except that "on" and
        // "off" must be whole words, so "Notifications" or "Office" carry no state information.
        val hasStateInfo = checked.isNotEmpty() || 
                          textOn.isNotEmpty() || 
                          textOff.isNotEmpty() ||
                          Regex("\\b(on|off)\\b", RegexOption.IGNORE_CASE).containsMatchIn(contentDescription) ||
                          contentDescription.contains("checked", ignoreCase = true) ||
                          contentDescription.contains("unchecked", ignoreCase = true) ||
                          contentDescription.contains("selected", ignoreCase = true) ||
                          contentDescription.contains("enabled", ignoreCase = true) ||
                          contentDescription.contains("disabled", ignoreCase = true)

        // Report missing accessible name
        if (!hasAccessibleName) {
            // The three reports are not exclusive. A bare Switch with no attributes gets both this
            // report and the missing-state report, but not the visible-label one.
            context.report(
                ISSUE_TOGGLE_MISSING_NAME,
                element,
                context.getElementLocation(element),
                "Toggle button is missing an accessible name. " +
                        "Use android:text or android:contentDescription to provide a meaningful name."
            )
        }

        // Report missing visible label (named only through contentDescription)
        if (!hasVisibleLabel && hasAccessibleName) {
            // Requiring hasAccessibleName keeps this from doubling the missing-name report. For
            // example, contentDescription="Wi-Fi on" with no text triggers only this report,
            // because "on" already counts as state.
            context.report(
                ISSUE_TOGGLE_MISSING_VISIBLE_LABEL,
                element,
                context.getElementLocation(element),
                "Toggle button should have a visible label with android:text that is " +
                        "programmatically associated with the control."
            )
        }

        // Report missing state information
        if (!hasStateInfo) {
            // The keyword search looks only at contentDescription and never at text. A CheckBox
            // with text="Dark mode" and no checked, textOn or textOff attribute is therefore
            // reported here, even though it has a name and a visible label.
            context.report(
                ISSUE_TOGGLE_MISSING_STATE,
                element,
                context.getElementLocation(element),
                "Toggle button must communicate its state. " +
                        "Use android:checked, android:textOn/textOff, or include state information in the accessibility label."
            )
        }
    }
}
