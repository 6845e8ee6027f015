package co.brarovel.accessibility.lint.utils

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.resources.ResourceType
import com.android.resources.ResourceUrl
import com.android.tools.lint.client.api.ResourceRepositoryScope
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Shared utilities for Android accessibility lint detectors.
 */
object AndroidLintUtils {
    
    const val ANDROID_URI = "http://schemas.android.com/apk/res/android"
    const val TOOLS_URI = "http://schemas.android.com/tools"
    
    /**
     * Get an Android namespace attribute value
     */
    fun getAndroidAttribute(element: Element, attributeName: String): String {
        // getAttributeNS returns an empty string, not null, when the attribute is absent, so
        // callers test against "" or isNotEmpty().
        return element.getAttributeNS(ANDROID_URI, attributeName)
    }
    
    /**
     * The text of a "@string/name" reference from the project's resources. Any other value, or a
     * reference that they don't hold, is returned as written.
     */
    fun resolveString(context: XmlContext, value: String): String {
        val url = ResourceUrl.parse(value)?.takeIf { it.type == ResourceType.STRING && !it.isFramework } ?: return value
        return context.client.getResources(context.project, ResourceRepositoryScope.LOCAL_DEPENDENCIES)
            .getResources(ResourceNamespace.TODO(), ResourceType.STRING, url.name)
            .firstOrNull()?.resourceValue?.value ?: value
    }
    
    /**
     * Get a tools namespace attribute value
     */
    fun getToolsAttribute(element: Element, attributeName: String): String {
        return element.getAttributeNS(TOOLS_URI, attributeName)
    }
    
    /**
     * Check if an Android attribute exists
     */
    fun hasAndroidAttribute(element: Element, attributeName: String): Boolean {
        return element.hasAttributeNS(ANDROID_URI, attributeName)
    }
    
    /**
     * Check if a tools attribute exists
     */
    fun hasToolsAttribute(element: Element, attributeName: String): Boolean {
        return element.hasAttributeNS(TOOLS_URI, attributeName)
    }
    
    /**
     * Check if a detector is suppressed via tools:ignore
     */
    fun isSuppressed(element: Element, issueId: String): Boolean {
        val ignore = getToolsAttribute(element, "ignore")
        // Entries are split on commas and trimmed, so "tools:ignore="A, B"" suppresses "B". The
        // empty check stops "" from being split and compared.
        return ignore.isNotEmpty() && ignore.split(',').any { it.trim() == issueId }
    }
    
    /**
     * Check if a detector is suppressed via tools:ignore, supporting multiple IDs
     */
    fun isSuppressedForAny(element: Element, issueIds: List<String>): Boolean {
        val ignore = getToolsAttribute(element, "ignore")
        if (ignore.isEmpty()) return false
        
        // Trimming lets IDs written with spaces after commas still match exactly.
        val suppressedIssues = ignore.split(',').map { it.trim() }
        return issueIds.any { it in suppressedIssues }
    }
    
    /**
     * Check if an element should be considered for accessibility lint checks in Android XML.
     * Elements marked as importantForAccessibility="no" should be excluded.
     */
    fun isHiddenFromAccessibility(element: Element): Boolean {
        val importantForAccessibility = getAndroidAttribute(element, "importantForAccessibility")
        // Only the exact value "no" counts. Any other value, or a missing attribute, returns
        // false.
        return importantForAccessibility == "no"
    }
    
    /**
     * Check if an element is clickable (either by default or via clickable="true")
     */
    fun isClickable(element: Element): Boolean {
        // Elements that are clickable by default in Android XML
        val clickableByDefault = listOf(
            "Button", "ImageButton", "CheckBox", "RadioButton", "Switch", 
            "ToggleButton", "Spinner", "SeekBar", "RatingBar"
        )
        
        // tagName is the raw XML tag. A fully qualified tag such as
        // "androidx.appcompat.widget.AppCompatButton" is not in the list and needs
        // clickable="true".
        val elementType = element.tagName
        return elementType in clickableByDefault || 
               getAndroidAttribute(element, "clickable") == "true"
    }
    
    /**
     * Check if an element is an interactive UI control for Android XML,
     * either by widget type or by ID naming convention.
     */
    fun isUIControl(element: Element): Boolean {
        val elementType = element.tagName
        // An absent id gives "", which contains no keyword, so only the tag can match then.
        val id = getAndroidAttribute(element, "id")
        
        val uiControlTags = listOf(
            "Button", "EditText", "CheckBox", "RadioButton", "Switch", 
            "ToggleButton", "Spinner", "SeekBar", "RatingBar", "NumberPicker",
            "TimePicker", "DatePicker", "ImageButton"
        )
        
        val uiControlKeywords = listOf(
            "button", "input", "field", "control", "switch", 
            "toggle", "checkbox", "radio", "spinner", "slider", "rating"
        )
        
        // Keywords match anywhere in the id, ignoring case. For example, "@+id/submitButton" and
        // "@+id/inputLabel" both count as controls.
        return elementType in uiControlTags || 
               uiControlKeywords.any { id.contains(it, ignoreCase = true) }
    }
    
    /**
     * Check if element is an EditText type
     */
    fun isEditTextElement(tagName: String): Boolean {
        // The contains check also covers the two qualified names above, so any tag with "EditText"
        // in it matches.
        return tagName == "EditText" || 
               tagName == "androidx.appcompat.widget.AppCompatEditText" ||
               tagName == "com.google.android.material.textfield.TextInputEditText" ||
               tagName.contains("EditText")
    }
    
    /**
     * Check if element is a TextInputLayout type
     */
    fun isTextInputLayout(tagName: String): Boolean {
        return tagName == "com.google.android.material.textfield.TextInputLayout" ||
               tagName.contains("TextInputLayout")
    }
    
    /**
     * Check if element is an ImageView type
     */
    fun isImageElement(tagName: String): Boolean {
        // ImageButton is listed on its own because it does not contain "ImageView".
        // AppCompatImageView is already covered by contains.
        return tagName == "ImageView" || 
               tagName == "ImageButton" ||
               tagName == "androidx.appcompat.widget.AppCompatImageView" ||
               tagName.contains("ImageView")
    }
    
    /**
     * Get the hardcoded background colors from parent layout elements
     */
    fun findParentBackgrounds(element: Element, maxDepth: Int = 5): List<String> {
        val backgrounds = mutableListOf<String>()
        var currentParent: Node? = element.parentNode
        var depth = 0
        
        // The walk stops at the first non-Element ancestor, such as the Document, or after
        // maxDepth ancestors. Results are ordered nearest parent first, and maxDepth 0 gives an
        // empty list.
        while (currentParent is Element && depth < maxDepth) {
            val backgroundAttr = getAndroidAttribute(currentParent, "background")
            // Only literal hex values are collected. References such as "@color/x" or
            // "@drawable/x" are skipped.
            if (backgroundAttr.startsWith("#")) {
                backgrounds.add(backgroundAttr)
            }
            currentParent = currentParent.parentNode
            depth++
        }
        
        return backgrounds
    }
    
    /**
     * Extract ID value from various formats (@+id/xxx, @id/xxx, or just xxx)
     */
    fun extractIdValue(idAttribute: String): String {
        // "@+id/title" and "@id/title" both give "title". A value without either prefix is
        // returned unchanged.
        return idAttribute.removePrefix("@+id/").removePrefix("@id/")
    }
    
    /**
     * Check if an attribute value is a hardcoded color (starts with #)
     */
    fun isHardcodedColor(value: String): Boolean {
        // Only the leading '#' is checked. The hex digits themselves are not validated.
        return value.startsWith("#")
    }
}
