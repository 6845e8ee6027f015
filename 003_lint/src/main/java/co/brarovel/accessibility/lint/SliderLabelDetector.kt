/*
 * Warns when a SeekBar or Material Slider in a layout has no android:contentDescription, unless it
 * is marked importantForAccessibility="no"; visitElement makes the whole check in one pass with no
 * helper or state.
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
 * Detects sliders that lack proper labeling
 */
class SliderLabelDetector : Detector(), XmlScanner {
    companion object {
        val ISSUE_SLIDER_LABEL: Issue = Issue.create(
            id = "MissingSliderLabel",
            briefDescription = "Slider missing accessibility label",
            explanation = """
                The visible label for a slider must match its programmatically set accessibility label. 
                Use android:contentDescription to provide a meaningful description of the slider's 
                purpose and current value.
                """,
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                SliderLabelDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * SeekBar is also listed by the rating and SeekBar-label detectors, so one SeekBar can draw a
     * warning from each of them as well as this one.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("SeekBar", "com.google.android.material.slider.Slider")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        val androidNamespace = "http://schemas.android.com/apk/res/android"
        val contentDescription = element.getAttributeNS(androidNamespace, "contentDescription")
        val importantForAccessibility = element.getAttributeNS(androidNamespace, "importantForAccessibility")

        // Both conditions must hold: a description of any non-empty text passes, and an excluded
        // element is never reported even without one; isNullOrEmpty also covers the empty string
        // the DOM gives for an absent attribute.
        if (contentDescription.isNullOrEmpty() && importantForAccessibility != "no") {
            context.report(
                ISSUE_SLIDER_LABEL,
                element,
                context.getElementLocation(element),
                "Slider should have android:contentDescription for accessibility"
            )
        }
    }
}
