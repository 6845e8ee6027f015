/*
 * Flags image buttons, and image views marked clickable, in layout XML when their accessibility
 * label reads as a description of looks rather than of an action. Lint passes each ImageView or
 * ImageButton element to visitElement. visitElement drops elements that are neither kind or that
 * are suppressed, and resolves the contentDescription. isActionOrientedDescription then judges the
 * text with keyword lists and two regexes. A non-empty label judged not action-oriented is
 * reported as a warning on the element's tag name; an empty one never is.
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

class ActiveImageDescriptionDetector : LayoutDetector() {
    
    companion object {
        /**
         * Priority 8 at warning severity; the resource-file scope runs the detector once per
         * layout file.
         */
        val ISSUE_ACTIVE_IMAGE_DESCRIPTION = Issue.create(
            "ActiveImageDescription",
            "Active images must have descriptive accessibility labels",
            """Images that are active (clickable or interactive) must have an accessibility label 
that describes the purpose or function of the image, not just its appearance.

This means:
- The contentDescription should describe what the image does when activated
- Focus on the action or function, not the visual appearance
- Use action-oriented language like "Save document", "Delete item", "Open menu"
- Avoid purely visual descriptions like "red button", "arrow icon", "star image"

Examples of good functional descriptions:
- "Save document" (not "floppy disk icon")
- "Delete item" (not "trash can icon")
- "Open navigation menu" (not "hamburger menu icon")
- "Play video" (not "play button")
- "Add to favorites" (not "star icon")
- "Go back" (not "arrow pointing left")

Examples of inadequate descriptions:
- "button" (doesn't describe the function)
- "icon" (doesn't describe the action)
- "red circle" (visual description, not functional)
- "arrow" (doesn't describe where it goes or what it does)

This ensures users with screen readers understand what will happen when they 
interact with the image, not just what it looks like.""",
            Category.A11Y,
            8,
            Severity.WARNING,
            Implementation(
                ActiveImageDescriptionDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }
    
    override fun getApplicableElements(): Collection<String> {
        // Lint matches these against the exact tag name, so fully qualified subclass tags are not
        // visited.
        return listOf("ImageView", "ImageButton")
    }
    
    override fun visitElement(context: XmlContext, element: Element) {
        val isImageButton = element.tagName == "ImageButton"
        // Only the literal value "true" counts; an absent attribute or any other value leaves an
        // ImageView unchecked.
        val isClickableImageView = element.tagName == "ImageView" && 
            AndroidLintUtils.getAndroidAttribute(element, "clickable") == "true"
        
        // Suppressing either listed issue id silences this check, so an element silenced for
        // missing descriptions is not judged for wording either.
        if (!isImageButton && !isClickableImageView) return
        
        // Skip if this rule is suppressed - check specific suppression for this rule
        if (AndroidLintUtils.isSuppressedForAny(
                element,
                listOf(
                    "ActiveImageDescription",
                    "MissingContentDescription"
                )
            )
        ) return
        
        // The raw attribute value goes through AndroidLintUtils.resolveString before the checks,
        // and the report quotes the resolved text.
        val contentDescription = AndroidLintUtils.resolveString(context, AndroidLintUtils.getAndroidAttribute(element, "contentDescription"))
        
        // An empty resolved label produces no report here.
        if (contentDescription.isNotEmpty()) {
            // Check if contentDescription is just a visual description rather than functional
            if (!isActionOrientedDescription(contentDescription)) {
                // Names the element kind inside the message so one issue covers both cases.
                val elementType = if (isImageButton) "ImageButton" else "clickable ImageView"
                
                val message = "This $elementType has an accessibility label that doesn't describe its purpose or function. " +
                        "The contentDescription \"$contentDescription\" should describe what action the image " +
                        "performs rather than just describing its appearance. " +
                        "Use action-oriented descriptions like \"Save document\", \"Delete item\", or \"Open menu\"."
                
                // The location points at the element's name rather than at the contentDescription
                // attribute.
                context.report(
                    ISSUE_ACTIVE_IMAGE_DESCRIPTION,
                    context.getNameLocation(element),
                    message
                )
            }
        }
    }
    
    /**
     * Determines if a contentDescription describes functionality rather than just appearance
     * Returns true if the description is action-oriented, false if it's purely visual
     */
    private fun isActionOrientedDescription(description: String): Boolean {
        // Lowercasing with Kotlin's locale-independent lowercase() and trimming makes every later
        // match case-insensitive and ignores surrounding spaces.
        val normalizedDescription = description.lowercase().trim()
        
        // Action-oriented keywords that indicate functionality
        val actionKeywords = listOf(
            "save", "delete", "remove", "add", "create", "edit", "open", "close",
            "play", "pause", "stop", "next", "previous", "back", "forward",
            "up", "down", "left", "right", "search", "filter", "sort",
            "share", "send", "cancel", "submit", "confirm", "refresh", "reload",
            "settings", "menu", "help", "info", "expand", "collapse", "show", "hide",
            "toggle", "switch", "select", "choose", "navigate", "go", "download", "upload",
            "print", "copy", "paste", "cut", "undo", "redo", "zoom", "minimize", "maximize",
            "login", "logout", "sign", "register"
        )
        
        // Check if description contains action keywords
        val hasActionVerb = actionKeywords.any { normalizedDescription.contains(it) }
        
        // Check if description describes what the element does
        val hasFunctionalDescription = normalizedDescription.contains("tap to") ||
                                     normalizedDescription.contains("press to") ||
                                     normalizedDescription.contains("click to") ||
                                     normalizedDescription.contains("select to") ||
                                     normalizedDescription.contains("opens") ||
                                     normalizedDescription.contains("closes") ||
                                     normalizedDescription.contains("navigates to") ||
                                     normalizedDescription.contains("goes to") ||
                                     normalizedDescription.contains("takes you to") ||
                                     normalizedDescription.contains("launches") ||
                                     normalizedDescription.contains("starts") ||
                                     normalizedDescription.contains("begins") ||
                                     normalizedDescription.contains("stops") ||
                                     normalizedDescription.contains("ends")
        
        // Reject purely visual descriptions that don't explain function
        val visualDescriptionTerms = listOf(
            "image", "picture", "photo", "graphic", "gif", "icon", "logo", "illustration",
            "img", "pic", "figure", "avatar", "profile", "thumbnail",
            "red", "blue", "green", "yellow", "circle", "square", "triangle", 
            "arrow", "star", "heart", "plus", "minus", "x", "checkmark", "dot", "line",
            "button"  // Adding "button" as it's too generic when used alone
        )
        
        // Check if description is purely visual (just describes appearance without function)
        // A description is purely visual if:
        // 1. It only contains visual terms without action words when used standalone
        // 2. It describes appearance patterns without describing function
        
        // Check for standalone generic terms without action context
        val isGenericStandalone = visualDescriptionTerms.any { term ->
            normalizedDescription == term || 
            (normalizedDescription.startsWith("$term ") && !hasActionVerb && !hasFunctionalDescription)
        }
        
        // Check for color/shape patterns like "red button", "blue circle with plus"
        val isVisualPattern = normalizedDescription.matches(Regex("^(red|blue|green|yellow|black|white|gray|grey)\\s+(button|icon|image|plus|minus|arrow|star|circle|square|triangle).*")) ||
                             normalizedDescription.matches(Regex("^(button|icon|image|plus|minus|arrow|star|circle|square|triangle)\\s+(red|blue|green|yellow|black|white|gray|grey).*"))
        
        // Keywords are matched as plain substrings anywhere in the text. "save document" contains
        // "save" and matches no visual rule, so it is accepted. "star icon" contains no keyword,
        // so it is rejected. "background image" counts as an action because it contains "back".
        // "icon to open" starts with a visual term, but "open" keeps it from being generic, so it
        // is accepted. "red arrow back" has an action word, yet the colour-then-shape regex marks
        // it as purely visual, so it is rejected and reported.
        val isPurelyVisual = isGenericStandalone || isVisualPattern
        
        // Accept if it has action/functional words AND is not purely visual
        return (hasActionVerb || hasFunctionalDescription) && !isPurelyVisual
    }
}
