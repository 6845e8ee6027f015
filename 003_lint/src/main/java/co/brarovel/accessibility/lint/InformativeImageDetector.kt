package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AccessibilityUtils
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
 * Detector that identifies non-interactive ImageViews that lack descriptive accessibility labels.
 *
 * This detector specifically targets non-interactive ImageView components that communicate information.
 * It excludes:
 * - ImageButtons (handled by ActiveImageDescriptionDetector)
 * - Clickable ImageViews (handled by ActiveImageDescriptionDetector)
 * - ImageViews using the "@null" value for their android:contentDescription attribute (purely decorative)
 */
class InformativeImageDetector : LayoutDetector() {

    companion object {
        /**
         * Informs developers that non-interactive ImageViews that communicate information
         * must provide a descriptive accessibility label equivalent in purpose and information to
         * the image. Decorative images that add no information should use android:contentDescription="@null".
         */
        val ISSUE_INFORMATIVE_IMAGE_DESCRIPTION = Issue.create(
            id = "InformativeImageDescription",
            briefDescription = "Non-interactive ImageViews that communicate information must have descriptive accessibility labels",
            explanation = """
                ImageViews used to communicate information must possess a descriptive accessibility label 
                equivalent in purpose and information to the image.

                This detector specifically handles non-interactive ImageViews. Interactive images 
                (ImageButtons and clickable ImageViews) are handled by the ActiveImageDescriptionDetector.

                This means:
                - The contentDescription should describe what the image shows or the information it communicates
                - Generic descriptions like "image", "picture", "icon" are not sufficient
                - The description should be meaningful and help users understand the content
                - If the image is purely decorative and adds no information, use android:contentDescription="@null"

                Examples of good descriptions:
                - "Weather forecast showing sunny skies with 75°F temperature"
                - "Sales chart showing 20% increase from last quarter"
                - "Company logo for Acme Corporation"
                - "Error icon indicating invalid input"

                Examples of inadequate descriptions:
                - "image" (too generic)
                - "pic" (too generic)
                - "logo" (not descriptive enough)
                - "icon" (doesn't communicate the information)

                This ensures users with visual impairments can understand the same information 
                that sighted users get from the image.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                InformativeImageDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Matches the exact tag "ImageView" only. ImageButton is left to the other detector, and other
     * image tags are not visited.
     */
    override fun getApplicableElements(): Collection<String> = listOf("ImageView")

    override fun visitElement(context: XmlContext, element: Element) {
        // If the element is suppressed under either id, nothing below runs, so ignoring
        // MissingContentDescription also silences this issue.
        if (AndroidLintUtils.isSuppressedForAny(element, listOf("InformativeImageDescription", "MissingContentDescription"))) return

        // Skip clickable ImageViews - they should be handled by ActiveImageDescriptionDetector
        if (AndroidLintUtils.getAndroidAttribute(element, "clickable") == "true") {
            // Only the literal value "true" counts as clickable. "false", a resource reference or
            // any other value falls through and is checked as non-interactive.
            return
        }

        // Check for presence of contentDescription
        val hasContentDescription = AndroidLintUtils.hasAndroidAttribute(element, "contentDescription")
        // Presence and value are read separately, so an attribute that exists with an empty value
        // counts as present and is then caught by the blank check. The "@null" exit below runs
        // before any check, which keeps decorative images out of the generic-description test.
        val contentDescription = AndroidLintUtils.resolveString(context, AndroidLintUtils.getAndroidAttribute(element, "contentDescription"))

        // Skip ImageViews that have the "@null" value for contentDescription
        // This is the recommended way to mark purely decorative images
        if (contentDescription == "@null") return

        // Determine if we should report an issue
        val shouldReport = when {
            // Missing contentDescription attribute entirely
            !hasContentDescription -> true

            // Empty contentDescription
            contentDescription.isNullOrBlank() -> true

            // Check if contentDescription is generic or inadequate
            else -> AccessibilityUtils.isGenericOrInadequateDescription(contentDescription)
        }

        if (shouldReport) {
            val elementType = element.tagName
            val message = when {
                // This matches the first two shouldReport conditions, so a missing description and
                // a blank one get the same message.
                !hasContentDescription || contentDescription.isNullOrBlank() -> {
                    "This $elementType that communicates information is missing a descriptive accessibility label. " +
                    "Add a meaningful `android:contentDescription` that describes the information the image communicates. " +
                    "If the image is purely decorative, set `android:contentDescription=\"@null\"`."
                }

                // Reaching this branch means the description is non-null and non-blank, so it can
                // be passed without `!!`.
                AccessibilityUtils.isGenericOrInadequateDescription(contentDescription) -> {
                    "This $elementType has a generic or inadequate accessibility label. " +
                    "The contentDescription \"$contentDescription\" should be more descriptive and " +
                    "communicate the same information as the image. " +
                    "Describe what the image shows or the information it communicates, not just its type."
                }

                else -> {
                    "This $elementType that communicates information needs a more descriptive accessibility label."
                }
            }

            context.report(
                issue = ISSUE_INFORMATIVE_IMAGE_DESCRIPTION,
                location = context.getNameLocation(element),
                message = message
            )
        }
    }
}
