/*
 * Requires each SeekBar in a layout to have an android:id and to be named by a labelled TextView
 * through android:labelFor. visitElement passes each matched element to checkSeekBarLabel, which
 * first skips elements marked importantForAccessibility="no", then reports a missing id and stops,
 * and otherwise asks AccessibilityUtils.hasLabelForAssociationWithText whether a labelling
 * TextView exists. Both failures are reported under the same single Issue with different messages.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
import co.brarovel.accessibility.lint.utils.AndroidLintUtils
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
 * Detects SeekBar slider controls missing programmatic label association with TextView labels.
 */
class SeekBarLabelDetector : Detector(), XmlScanner {

    /**
     * The explanation is passed through trimIndent so the sample XML keeps its relative
     * indentation once the common leading whitespace is removed.
     */
    companion object {
        /**
         * Lint issue for SeekBar without TextView label association via android:labelFor
         */
        val ISSUE_SEEKBAR_MISSING_LABELFOR_ASSOCIATION: Issue = Issue.create(
            id = "SeekBarMissingLabelForAssociation",
            briefDescription = "SeekBar slider must have TextView label connected using android:labelFor",
            explanation = """
                For accessibility, SeekBars need a TextView label linked with android:labelFor.
                This creates a programmatic association between the label and the slider, ensuring screen 
                readers announce the label when the slider receives focus.

                To fix this:
                1. Add a TextView with descriptive text (e.g., "Volume", "Brightness")
                2. Give the SeekBar an android:id if it doesn't have one
                3. Set android:labelFor on the TextView to reference the SeekBar's ID

                Example:
                <TextView
                    android:layout_width="wrap_content"
                    android:layout_height="wrap_content"
                    android:text="Volume"
                    android:labelFor="@+id/volume_slider" />
                    
                <SeekBar
                    android:id="@+id/volume_slider"
                    android:layout_width="match_parent"
                    android:layout_height="wrap_content"
                    android:max="100" />
                """.trimIndent(),
            category = Category.A11Y,
            priority = 8,
            severity = Severity.WARNING,
            implementation = Implementation(
                SeekBarLabelDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Only SeekBar tags are listed; Material Slider tags are not visited by this detector.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf(
            "SeekBar",
            "androidx.appcompat.widget.AppCompatSeekBar"
        )
    }

    override fun visitElement(context: XmlContext, element: Element) {
        checkSeekBarLabel(context, element)
    }

    private fun checkSeekBarLabel(context: XmlContext, element: Element) {
        // Check if explicitly excluded from accessibility
        val importantForAccessibility = AndroidLintUtils.getAndroidAttribute(element, "importantForAccessibility")
        // The exclusion check precedes the id check, so an excluded SeekBar is never asked for an
        // id either.
        if (importantForAccessibility == "no") {
            return // Skip if explicitly excluded
        }


        // Get the SeekBar ID - it's required for label association
        val elementId = AndroidLintUtils.getAndroidAttribute(element, "id")
        
        // The id check must come first because a labelFor reference needs an id to point at; an
        // empty result from getAndroidAttribute is treated as having no id.
        if (elementId.isEmpty()) {
            // Report missing ID
            context.report(
                ISSUE_SEEKBAR_MISSING_LABELFOR_ASSOCIATION,
                element,
                context.getElementLocation(element),
                "SeekBar must have an android:id to allow TextView labels to reference it with android:labelFor."
            )
            // Returning here keeps one element from getting two reports under the same issue:
            // without an id there is nothing for labelFor to match.
            return
        }

        // Check if there's a TextView that references this SeekBar ID via android:labelFor and has text
        val hasLabelForAssociationWithText = AccessibilityUtils.hasLabelForAssociationWithText(context, element)

        // The message embeds elementId as read above, so the suggested labelFor value takes the
        // same form as that attribute value.
        if (!hasLabelForAssociationWithText) {
            // Report missing label association
            context.report(
                ISSUE_SEEKBAR_MISSING_LABELFOR_ASSOCIATION,
                element,
                context.getElementLocation(element),
                "SeekBar must be referenced by a TextView label using android:labelFor. " +
                "Add a TextView with android:labelFor=\"$elementId\" to provide an accessible label."
            )
        }
    }
}
