/*
 * Flags switch and toggle widgets in XML resource files that lack a non-empty
 * android:contentDescription. Lint asks getApplicableElements which tag names to visit, then calls
 * visitElement once for each matching element. visitElement reads two android-namespace
 * attributes, skips elements whose importantForAccessibility is exactly "no", and otherwise
 * reports ISSUE_SWITCH_LABEL at the element's location.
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

class SwitchLabelDetector : Detector(), XmlScanner {
    
    companion object {
        /**
         * Registered issue shared by every report from this detector; RESOURCE_FILE_SCOPE means it
         * is checked one resource file at a time.
         */
        val ISSUE_SWITCH_LABEL = Issue.create(
            id = "MissingSwitchLabel",
            briefDescription = "Switch missing accessibility label",
            explanation = """
                The visible label for a switch must match its programmatically set accessibility 
                label. Use android:contentDescription to provide a meaningful description of the 
                switch's purpose and state.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(SwitchLabelDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Matched against the element's tag name as written, so the material switch must be listed by
     * its fully qualified name.
     */
    override fun getApplicableElements(): Collection<String> = listOf(
        "Switch",
        "ToggleButton",
        "com.google.android.material.switchmaterial.SwitchMaterial"
    )

    override fun visitElement(context: XmlContext, element: Element) {
        val androidNs = "http://schemas.android.com/apk/res/android"
        
        val contentDescription = element.getAttributeNS(androidNs, "contentDescription")
        // Only the literal value "no" suppresses the check; other values such as "auto" or "yes"
        // fall through to the description test.
        val importantForAccessibility = element.getAttributeNS(androidNs, "importantForAccessibility")
        
        // Skip if marked as not important for accessibility
        if (importantForAccessibility == "no") return
        
        // An absent attribute comes back from the DOM as an empty string, so both a missing and a
        // blank description reach the report.
        if (contentDescription.isNullOrEmpty()) {
            context.report(
                issue = ISSUE_SWITCH_LABEL,
                scope = element,
                location = context.getElementLocation(element),
                message = "Switch should have android:contentDescription for accessibility"
            )
        }
    }
}
