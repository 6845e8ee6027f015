/*
 * Checks tab containers and view pagers in layout XML for screen-reader descriptions and reports
 * one of two issues. visitElement dispatches on the tag name. TabLayout gets a presence check
 * followed by a keyword test in hasCompleteTabInfo, TabHost and TabWidget get a presence check
 * only, and the two ViewPager classes pass if either a description or a live region is set. A
 * missing description reports the MISSING issue, while the INCOMPLETE issue comes only from a
 * TabLayout whose description is present but lacks a role, state or position keyword.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

class TabAccessibilityDetector : LayoutDetector() {
    
    companion object {
        /**
         * Raised when a container has no description at all; its priority of 8 ranks it above the
         * incomplete-description issue.
         */
        val ISSUE_TAB_MISSING_ACCESSIBILITY_INFO = Issue.create(
            id = "TabMissingAccessibilityInfo",
            briefDescription = "Tab missing accessibility information",
            explanation = """
                Ensure tabs communicate their role, selection state, and position to screen readers.
                
                Each tab should have a contentDescription that includes:
                - Role: "tab" or similar
                - State: "selected" or "unselected" 
                - Position: "1 of 3", "first tab", etc.
                
                Example: "Home tab, selected, 1 of 3"
                """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(TabAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
        
        /**
         * Only checkTabLayout reports this issue, and only after a non-empty description has
         * failed hasCompleteTabInfo.
         */
        val ISSUE_TAB_INCOMPLETE_ACCESSIBILITY_INFO = Issue.create(
            id = "TabIncompleteAccessibilityInfo", 
            briefDescription = "Tab accessibility information incomplete",
            explanation = """
                Tab contentDescription should include all three pieces of information:
                1. Role (e.g., "tab")
                2. Current state (e.g., "selected" or "unselected")
                3. Position (e.g., "1 of 3")
                
                This helps screen reader users understand the tab's purpose, whether it's active, and where it is in the sequence.
                """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(TabAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * These strings must equal the tag name exactly and must stay in step with the branches in
     * visitElement.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "com.google.android.material.tabs.TabLayout",
            "TabHost",
            "TabWidget", 
            "androidx.viewpager.widget.ViewPager",
            "androidx.viewpager2.widget.ViewPager2"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // The when has no else branch, so a tag listed in getApplicableElements but not matched
        // here produces no report.
        when (element.tagName) {
            "com.google.android.material.tabs.TabLayout" -> checkTabLayout(context, element)
            "TabHost", "TabWidget" -> checkGenericTabContainer(context, element, element.tagName)
            "androidx.viewpager.widget.ViewPager", "androidx.viewpager2.widget.ViewPager2" -> checkViewPager(context, element)
        }
    }

    private fun checkTabLayout(context: XmlContext, element: Element) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        // Only TabLayout honours importantForAccessibility, and only the exact value "no" skips
        // it; TabHost, TabWidget and the pagers are checked regardless.
        val importantForAccessibility = element.getAttributeNS(androidNs, "importantForAccessibility")
        
        // Skip if marked as not important for accessibility
        if (importantForAccessibility == "no") return
        
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        
        // getAttributeNS returns an empty string for an absent attribute, so isEmpty covers the
        // missing case.
        if (contentDescription.isEmpty()) {
            context.report(
                ISSUE_TAB_MISSING_ACCESSIBILITY_INFO,
                element,
                context.getElementLocation(element),
                "TabLayout must have contentDescription that communicates tab role, state, and position (e.g., 'Home tab, selected, 1 of 3')."
            )
        } else if (!hasCompleteTabInfo(contentDescription)) {
            // The current description is quoted in the message so the layout author can see what
            // text failed the keyword test.
            context.report(
                ISSUE_TAB_INCOMPLETE_ACCESSIBILITY_INFO,
                element,
                context.getElementLocation(element),
                "Tab contentDescription should include role ('tab'), current state ('selected'/'unselected'), and position ('1 of 3'). Current: '$contentDescription'"
            )
        }
    }

    /**
     * elementType is used only to name the tag in the message.
     */
    private fun checkGenericTabContainer(context: XmlContext, element: Element, elementType: String) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        
        if (contentDescription.isEmpty()) {
            context.report(
                ISSUE_TAB_MISSING_ACCESSIBILITY_INFO,
                element,
                context.getElementLocation(element),
                "$elementType should have contentDescription that indicates it contains tabs and current selection state."
            )
        }
    }

    private fun checkViewPager(context: XmlContext, element: Element) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        // Any non-empty live region value is enough to pass; the value itself is not inspected.
        val accessibilityLiveRegion = element.getAttributeNS(androidNs, "accessibilityLiveRegion")
        
        // Report only when neither a description nor a live region is set
        if (contentDescription.isEmpty() && accessibilityLiveRegion.isEmpty()) {
            context.report(
                ISSUE_TAB_MISSING_ACCESSIBILITY_INFO,
                element,
                context.getElementLocation(element),
                "ViewPager used for tabs should have contentDescription or accessibilityLiveRegion to announce page changes to screen readers."
            )
        }
    }

    /**
     * Lower-cases the text and tests plain substrings in three keyword groups, needing at least
     * one hit in each. For "Home tab, selected, 1 of 3", "tab" gives the role, "selected" the
     * state and " of " the position, so the result is true. "Home tab" alone has no state or
     * position and returns false.
     */
    private fun hasCompleteTabInfo(contentDescription: String): Boolean {
        val desc = contentDescription.lowercase()
        
        // Check for role information
        val hasRole = desc.contains("tab") || desc.contains("page")
        
        // Check for state information (selected/unselected or equivalent)
        val hasState = desc.contains("selected") || desc.contains("unselected") || 
                      desc.contains("active") || desc.contains("inactive") ||
                      desc.contains("current")
        
        // Check for position information
        val hasPosition = desc.contains(" of ") || 
                         desc.contains("/") ||   // "1/3" format
                         desc.contains("first") || 
                         desc.contains("last") ||
                         desc.contains("second") || 
                         desc.contains("third")
        
        // All three groups are required; a description matching two of the three still counts as
        // incomplete.
        return hasRole && hasState && hasPosition
    }
}
