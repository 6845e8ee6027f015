package co.brarovel.accessibility.lint.utils

import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element

/**
 * Accessibility-related utility functions for Android lint detectors
 *
 * This utility object encapsulates all accessibility-specific logic used across
 * multiple detectors, including text analysis, heading detection, accessibility
 * validation, and accessibility attribute processing.
 *
 * All functions in this object are pure and focused on accessibility best
 * practices for Android applications.
 */
object AccessibilityUtils {

    /**
     * Determines if text content suggests it's a heading
     *
     * Analyzes text content for patterns that commonly indicate headings
     *
     * @param text The text content to analyze
     * @return true if the text pattern suggests it's a heading
     */
    fun isHeadingLikeText(text: String): Boolean {
        // Matching is a case-insensitive substring test, so any text containing a pattern counts.
        // For example, "Helpful tips" is heading-like because it contains "help".
        val normalizedText = text.lowercase().trim()

        // Check for common heading patterns
        return listOf(
            // Generic heading words
            "title", "heading", "header", "section", "chapter", "overview",
            "summary", "introduction", "conclusion", "settings", "profile",
            "about", "help", "contact", "news", "updates", "features",
        ).any { pattern ->
            normalizedText.contains(pattern) ||
                    normalizedText.startsWith(pattern) ||
                    normalizedText.endsWith(pattern)
        }
    }

    /**
     * Determines if an ID suggests it's a heading element
     *
     * @param id The element ID to analyze
     * @return true if the ID pattern suggests it's a heading
     */
    fun isHeadingLikeId(id: String): Boolean {
        // The ID is not trimmed and may still carry its "@+id/" prefix. Substring matching means
        // "subtitle" and "title_bar" both count as heading-like.
        val normalizedId = id.lowercase()

        // Check for heading-like IDs
        return listOf(
            "title", "heading", "header", "section_title", "page_title",
            "screen_title", "card_title", "dialog_title", "toolbar_title"
        ).any { pattern ->
            normalizedId.contains(pattern)
        }
    }

    /**
     * Determines if an element is likely a heading based on visual characteristics
     *
     * @param element The XML element to analyze
     * @return true if the element appears to be a heading
     */
    fun isLikelyHeading(element: Element): Boolean {
        // The checks run in order and the first hit returns true. Text, then bold style, then
        // size, then ID. An empty attribute value is treated as absent.
        val text = AndroidLintUtils.getAndroidAttribute(element, "text")
        if (text.isNotEmpty() && isHeadingLikeText(text)) {
            return true
        }

        // Check for bold text style
        val textStyle = AndroidLintUtils.getAndroidAttribute(element, "textStyle")
        // A substring test, so combined styles such as "bold|italic" also count.
        if (textStyle.contains("bold")) {
            return true
        }

        // Check for large text size
        val textSize = AndroidLintUtils.getAndroidAttribute(element, "textSize")
        // The raw textSize value is passed even when empty, so TextSizeUtils.isHeadingLikeSize
        // receives that case too.
        if (TextSizeUtils.isHeadingLikeSize(textSize)) {
            return true
        }

        // Check for heading-like ID
        val id = AndroidLintUtils.getAndroidAttribute(element, "id")
        // Checked last, so an ID only decides the result when text, style and size did not already
        // match.
        if (id.isNotEmpty() && isHeadingLikeId(id)) {
            return true
        }

        return false
    }

    /**
     * Checks if an element has the accessibilityHeading attribute
     *
     * @param element The element to check
     * @return true if the element has accessibilityHeading="true"
     */
    fun hasAccessibilityHeading(element: Element): Boolean {
        val accessibilityHeading = AndroidLintUtils.getAndroidAttribute(element, "accessibilityHeading")
        // Only the exact string "true" passes. "TRUE" or a resource reference such as "@bool/x"
        // returns false.
        return accessibilityHeading == "true"
    }

    /**
     * Checks if an element label is generic or inadequate
     *
     * @param description The content description to check
     * @return true if the description is generic or inadequate
     */
    fun isGenericOrInadequateDescription(description: String): Boolean {
        // List of generic descriptions that should be avoided
        val genericDescriptions = listOf(
            "image", "picture", "photo", "graphic", "icon", "logo", "illustration",
            "img", "pic", "figure", "chart", "graph", "diagram", "screenshot",
            "placeholder", "avatar", "profile", "thumbnail", "banner"
        )

        // Trimmed and lowercased, so " Icon " counts as "icon". A generic word only matches as the
        // whole description or followed by a space: "icon settings" matches, but "icons" and
        // "photographer" do not.
        val normalizedDescription = description.lowercase().trim()

        // Check if the description is too generic (exact match or starts with a generic word)
        val matched = genericDescriptions.any { it -> normalizedDescription == it || normalizedDescription.startsWith("$it ") }
        // The generic-word check runs before the length check. Anything shorter than three
        // characters after trimming is inadequate, including the empty string and "ok".
        if (matched) return true

        // Check if it's too short to be meaningful
        if (normalizedDescription.length < 3) return true

        return false
    }

    /**
     * Checks if an element has a properly associated label
     *
     * @param context The XmlContext
     * @param element The element to check
     * @return true if the element has a properly associated label
     */
    fun hasLabelForAssociation(context: XmlContext, element: Element): Boolean {
        // Get the current element's ID (if it has one)
        val elementId = AndroidLintUtils.getAndroidAttribute(element, "id")

        // Without an ID nothing can point at this element, so the document is not searched.
        if (elementId.isEmpty()) {
            // If the element has no ID, it cannot be referenced by a labelFor attribute
            return false
        }

        // Clean up the ID value (remove @+id/ prefix if present)
        val cleanId = AndroidLintUtils.extractIdValue(elementId)

        // Find the root document element to search from
        val documentElement = context.document.documentElement

        // Recursively search through all elements to find TextView elements with labelFor="@id/cleanId"
        return findLabelForReferences(documentElement, cleanId)
    }

    /**
     * Recursively searches for TextView elements that reference this element ID in labelFor
     *
     * @param element The current element being searched
     * @param targetId The ID of the target element (cleaned, without prefix)
     * @return true if a TextView with labelFor matching targetId is found
     */
    fun findLabelForReferences(element: Element, targetId: String): Boolean {
        // Check if this element is a TextView with labelFor attribute
        val tagName = element.tagName
        // Only the three exact tag names in isTextViewElement are accepted as labels. A short
        // "AppCompatTextView" tag or another subclass is not.
        if (isTextViewElement(tagName)) {
            val labelFor = AndroidLintUtils.getAndroidAttribute(element, "labelFor")
            if (labelFor.isNotEmpty()) {
                // Clean up the labelFor value (remove @id/ prefix if present)
                val cleanLabelFor = AndroidLintUtils.extractIdValue(labelFor)

                // Both sides have been passed through extractIdValue, so "@+id/name" on the target
                // and "@id/name" in labelFor can compare equal.
                if (cleanLabelFor == targetId) {
                    // Found a TextView that references this element as its label target
                    return true
                }
            }
        }

        // Recursively search through all child elements
        val children = element.childNodes
        // Depth-first, pre-order walk that starts at the given element itself and stops at the
        // first match. Each call may visit the whole document, so checking every element of a
        // layout costs time proportional to the element count squared.
        for (i in 0 until children.length) {
            val child = children.item(i)
            // Text, comment and other non-element nodes are skipped before the cast to Element.
            if (child.nodeType == Element.ELEMENT_NODE) {
                if (findLabelForReferences(child as Element, targetId)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks if an element has a properly associated label with text content
     *
     * @param context The XmlContext
     * @param element The element to check
     * @return true if the element has a properly associated label with text content
     */
    fun hasLabelForAssociationWithText(context: XmlContext, element: Element): Boolean {
        // Get the current element's ID (if it has one)
        val elementId = AndroidLintUtils.getAndroidAttribute(element, "id")

        // Without an ID nothing can point at this element, so the document is not searched.
        if (elementId.isEmpty()) {
            // If the element has no ID, it cannot be referenced by a labelFor attribute
            return false
        }

        // Clean up the ID value (remove @+id/ prefix if present)
        val cleanId = AndroidLintUtils.extractIdValue(elementId)

        // Find the root document element to search from
        val documentElement = context.document.documentElement

        // Recursively search through all elements to find TextView elements with labelFor="@id/cleanId"
        return findLabelForReferencesWithText(documentElement, cleanId)
    }

    /**
     * Recursively searches for TextView elements that reference this element ID in labelFor
     * and have text content set
     *
     * @param element The current element being searched
     * @param targetId The ID of the target element (cleaned, without prefix)
     * @return true if a TextView with labelFor matching targetId and text content is found
     */
    fun findLabelForReferencesWithText(element: Element, targetId: String): Boolean {
        // Check if this element is a TextView with labelFor attribute
        val tagName = element.tagName
        if (isTextViewElement(tagName)) {
            val labelFor = AndroidLintUtils.getAndroidAttribute(element, "labelFor")
            if (labelFor.isNotEmpty()) {
                // Clean up the labelFor value (remove @id/ prefix if present)
                val cleanLabelFor = AndroidLintUtils.extractIdValue(labelFor)

                // Same comparison of cleaned IDs as in findLabelForReferences.
                if (cleanLabelFor == targetId) {
                    // Found a TextView that references this element as its label target
                    // Now check if this TextView has text content
                    val text = AndroidLintUtils.getAndroidAttribute(element, "text")
                    // The first label in document order whose labelFor matches decides the result.
                    // If that label has no text, the search stops with false and any later
                    // matching label is never checked.
                    return text.isNotEmpty() // Has text content
                }
            }
        }

        // Recursively search through all child elements
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Element.ELEMENT_NODE) {
                if (findLabelForReferencesWithText(child as Element, targetId)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks if an element is referenced as a target for labels
     *
     * @param context The XmlContext
     * @param element The element to check
     * @return true if the element is referenced by any element's labelFor attribute
     */
    fun isReferencedByLabelFor(context: XmlContext, element: Element): Boolean {
        // Get the current element's ID (if it has one)
        val elementId = AndroidLintUtils.getAndroidAttribute(element, "id")

        // Without an ID nothing can point at this element, so the document is not searched.
        if (elementId.isEmpty()) {
            // If the element has no ID, it cannot be referenced by a labelFor attribute
            return false
        }

        // Clean up the ID value (remove @+id/ prefix if present)
        val cleanId = AndroidLintUtils.extractIdValue(elementId)

        // Find the root document element to search from
        val documentElement = context.document.documentElement

        // Recursively search through all elements to find any element with labelFor="@id/cleanId"
        return findElementsReferencingId(documentElement, cleanId)
    }

    /**
     * Recursively searches for elements that reference this ID with labelFor attribute
     *
     * @param element The current element being searched
     * @param targetId The ID of the target element (cleaned, without prefix)
     * @return true if any element with labelFor attribute matching targetId is found
     */
    fun findElementsReferencingId(element: Element, targetId: String): Boolean {
        // Check if this element has a labelFor attribute
        val labelFor = AndroidLintUtils.getAndroidAttribute(element, "labelFor")
        // Unlike the TextView-only searches, any tag with a matching labelFor counts here.
        if (labelFor.isNotEmpty()) {
            // Clean up the labelFor value (remove @id/ prefix if present)
            val cleanLabelFor = AndroidLintUtils.extractIdValue(labelFor)

            // Same comparison of cleaned IDs as in findLabelForReferences.
            if (cleanLabelFor == targetId) {
                // Found an element that references this element as its label target
                return true
            }
        }

        // Recursively search through all child elements
        val children = element.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Element.ELEMENT_NODE) {
                if (findElementsReferencingId(child as Element, targetId)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks if an element is a TextView element that can be used as a label
     *
     * @param tagName The tag name of the element
     * @return true if the element is a TextView or similar label element
     */
    fun isTextViewElement(tagName: String): Boolean {
        // Exact, case-sensitive comparison of the tag as written in the layout, so fully qualified
        // names must appear exactly as listed.
        return tagName == "TextView" ||
                tagName == "androidx.appcompat.widget.AppCompatTextView" ||
                tagName == "com.google.android.material.textview.MaterialTextView"
    }

    /**
     * Common element groups used for accessibility detectors
     */
    object ElementGroups {
        // Interactive elements that should have content descriptions
        val CLICKABLE_ELEMENTS = listOf(
            "Button", "ImageButton", "CheckBox", "RadioButton", "Switch",
            "ToggleButton", "Spinner", "SeekBar", "RatingBar"
        )

        // Image elements that might need accessibility attributes
        val IMAGE_ELEMENTS = listOf(
            "ImageView", "ImageButton", "androidx.appcompat.widget.AppCompatImageView"
        )

        // Elements that display text
        val TEXT_ELEMENTS = listOf(
            "TextView", "Button", "EditText", "AppCompatTextView",
            "MaterialTextView", "androidx.appcompat.widget.AppCompatTextView"
        )

        // Input elements that might need labels
        val INPUT_ELEMENTS = listOf(
            "EditText", "Spinner", "SeekBar", "RatingBar", "NumberPicker",
            "TimePicker", "DatePicker", "androidx.appcompat.widget.AppCompatEditText",
            "androidx.appcompat.widget.AppCompatSpinner", "com.google.android.material.textfield.TextInputEditText"
        )

        // Elements that might be headings
        val HEADING_ELEMENTS = listOf(
            "TextView", "Button", "AppCompatTextView", "MaterialTextView",
            "androidx.appcompat.widget.AppCompatTextView"
        )
    }
}
