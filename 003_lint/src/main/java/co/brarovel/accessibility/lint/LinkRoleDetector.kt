/*
 * Flags layout elements that act as links but give screen readers no clear purpose, and reports at
 * most one LinkRolePurpose warning for each element. visitElement first asks isLinkElement whether
 * the tag is a link at all, and then honours a tools:ignore entry. It then runs an autoLink text
 * check and a contentDescription check, and each of them appends fix hints to a shared list. The
 * hints are joined into a single message. Both checks use isGenericLinkText, while hasLinkRole
 * serves both link detection and the hint list.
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

/**
 * Detects XML elements that appear to function as links but don't clearly
 * communicate their role and purpose for TalkBack or other accessibility services.
 *
 * This detector has two main checks:
 * 1. TextView with autoLink should have descriptive text, not generic prompts
 * 2. Other clickable elements that function as links must clearly indicate their link role
 *    and have a non-generic contentDescription
 */
class LinkRoleDetector : LayoutDetector() {
    companion object {
        /**
         * Priority 5 on lint's 1–10 scale with WARNING severity; RESOURCE_FILE_SCOPE makes it run
         * over individual XML resource files such as layouts.
         */
        val ISSUE_LINK_ROLE_PURPOSE: Issue =
            Issue.create(
                "LinkRolePurpose",
                "Link must clearly communicate intent",
                """
Links must clearly communicate intent for TalkBack and other screen readers.

For TextView with autoLink:
- The text content should clearly describe where the link goes or what it does
- Avoid generic text like "click here", "read more", or "link"
- Use descriptive text like "View our privacy policy" or "Contact support team"

For other clickable elements functioning as links:
- Must have meaningful contentDescription that describes the link's destination/purpose
- Consider using android:accessibilityRole="link" (API 28+) to clearly indicate link role
- Avoid generic descriptions like "click here" or "tap"

Good examples:
- TextView: "Download the user manual" (with autoLink)
- Button: android:contentDescription="Visit our website" android:accessibilityRole="link"
- ImageView: android:contentDescription="Go to product details page"

Bad examples:
- "Click here" or "Read more" (too generic)
- Links without contentDescription or descriptive text
- Missing accessibility role indication for non-TextView links

This ensures users understand both that the element is a link and what will happen when they activate it.
                """.trimIndent(),
                Category.A11Y,
                5,
                Severity.WARNING,
                Implementation(LinkRoleDetector::class.java, Scope.RESOURCE_FILE_SCOPE),
            )
    }

    /**
     * Only these exact tag names are visited, so fully qualified or custom view classes are not
     * checked by this detector.
     */
    override fun getApplicableElements(): Collection<String> = listOf("TextView", "Button", "ImageView", "View")

    override fun visitElement(
        context: XmlContext,
        element: Element,
    ) {
        val androidNS = "http://schemas.android.com/apk/res/android"

        // Check if this element functions as a link
        val isLink = isLinkElement(element, androidNS)
        // Suppression is tested only after the link test, and either early return produces no
        // report.
        if (!isLink) return

        // Check if the element has suppression attribute
        if (isSuppressed(element)) return

        var hasIssue = false
        // Holds the fix hints in the order they are found; each time a hint is added hasIssue is
        // also set, and the hints are joined into one sentence at the end.
        val issues = mutableListOf<String>()

        // 1. Check for TextView with autoLink - should have descriptive text
        val hasContentDescription = element.hasAttributeNS(androidNS, "contentDescription")
        val contentDescription = element.getAttributeNS(androidNS, "contentDescription")
        // Read by the qualified name "android:text" rather than through androidNS, so it matches
        // only when the layout writes the attribute with the android prefix.
        val textContent = element.getAttribute("android:text")

        // Example: text="Read more" with autoLink="web" passes the blank test but is generic,
        // giving the second hint; blank text with a non-blank contentDescription gives no hint
        // here, and that description is not tested for generic wording.
        if (element.tagName == "TextView" && element.getAttributeNS(androidNS, "autoLink").isNotEmpty()) {
            // TextView with autoLink should have descriptive text, not generic prompts
            if (textContent.isBlank() && (contentDescription.isBlank() || !hasContentDescription)) {
                hasIssue = true
                issues.add("provide descriptive text or contentDescription that explains the link's purpose")
            } else if (textContent.isNotBlank() && isGenericLinkText(textContent)) {
                hasIssue = true
                issues.add("replace generic link text like \"$textContent\" with descriptive text that explains where the link goes or what it does")
            }
        }

        // 2. Check for non-TextView clickable elements that function as links
        if (element.tagName != "TextView" || element.getAttributeNS(androidNS, "autoLink").isEmpty()) {
            // For non-TextView elements (or TextView without autoLink), check link indicators
            val hasLinkRole = hasLinkRole(element, androidNS)
            // isLinkElement already returns false for any TextView without autoLink, so this
            // branch in practice reaches only Button, ImageView and View. A link role alone never
            // passes; the description must be present and non-blank.
            val hasProperContentDescription = hasContentDescription && contentDescription.isNotBlank()

            // Every such element must carry a non-blank contentDescription to pass; the link role
            // is suggested only where it is missing.
            if (!hasProperContentDescription) {
                hasIssue = true
                issues.add("add a meaningful `android:contentDescription` that describes the link's destination or purpose")
                // Example: a clickable Button with id "@+id/visitSite", no description and no role
                // gets both hints; with role "link" it gets only the first.
                if (!hasLinkRole) issues.add("consider adding `android:accessibilityRole=\"link\"` (API 28+) to clearly indicate this is a link")
            } else if (hasContentDescription && contentDescription.isNotBlank() && isGenericLinkText(contentDescription)) {
                // Reached only with a non-blank description; for example contentDescription="Tap"
                // is generic and is quoted back in the hint.
                hasIssue = true
                issues.add("replace generic link description like \"$contentDescription\" with descriptive text that explains where the link goes or what it does")
            }
        }

        if (hasIssue) {
            val elementType = element.tagName
            // With two hints this yields "add a meaningful ..., and consider adding ...", which
            // follows "To fix this," in the message.
            val combinedIssues = issues.joinToString(", and ")
            // The location is the element's tag name, not the whole element range.
            context.report(
                ISSUE_LINK_ROLE_PURPOSE,
                context.getNameLocation(element),
                "This $elementType functions as a link but doesn't clearly communicate its role and purpose for TalkBack. " +
                    "To fix this, $combinedIssues. " +
                    "This ensures screen readers properly announce it as a link with clear purpose.",
            )
        }
    }

    /**
     * A TextView is decided by autoLink alone; other tags need clickable="true" plus either the
     * link role or a link-like id or tag.
     */
    private fun isLinkElement(
        element: Element,
        androidNS: String,
    ): Boolean {
        // Check for TextView with autoLink
        if (element.tagName == "TextView") {
            val autoLink = element.getAttributeNS(androidNS, "autoLink")
            // Substring test, so "web|phone" counts as a link while "phone" or "map" alone does
            // not.
            return autoLink.isNotEmpty() &&
                (autoLink.contains("web") || autoLink.contains("email") || autoLink.contains("all"))
        }

        // Check for clickable elements with link indicators
        val isClickable = element.getAttributeNS(androidNS, "clickable") == "true"
        val hasLinkRole = hasLinkRole(element, androidNS)
        val hasLinkContext = hasLinkIndicators(element)

        return isClickable && (hasLinkRole || hasLinkContext)
    }

    private fun hasLinkRole(
        element: Element,
        androidNS: String,
    ): Boolean =
        element.getAttributeNS(androidNS, "accessibilityRole") == "link"

    private fun hasLinkIndicators(element: Element): Boolean {
        val id = element.getAttribute("android:id")
        val tag = element.getAttribute("android:tag")
        // Matched as case-insensitive substrings of the raw id and tag values, so
        // "@+id/btnExternalUrl" hits both "external" and "url"; like the text above, these values
        // are read by their android-prefixed names.
        val linkIndicators = listOf("link", "url", "web", "external", "navigate", "goto", "visit")

        return linkIndicators.any { indicator ->
            id.contains(indicator, ignoreCase = true) || tag.contains(indicator, ignoreCase = true)
        }
    }

    private fun isGenericLinkText(text: String): Boolean {
        val genericTexts =
            listOf(
                "click here",
                "here",
                "link",
                "read more",
                "more",
                "continue",
                "go",
                "visit",
                "see",
                "view",
                "open",
                "tap here",
                "press here",
                "this link",
                "this",
                "button",
                "click",
                "tap",
            )

        // Whole-string comparison after trimming, ignoring case: "Read more " is generic, while
        // "Read more about pricing" is not.
        return genericTexts.any { generic ->
            text.trim().equals(generic, ignoreCase = true)
        }
    }

    private fun isSuppressed(element: Element): Boolean {
        val toolsNS = "http://schemas.android.com/tools"
        val ignoreAttr = element.getAttributeNS(toolsNS, "ignore")

        // Each comma-separated entry is trimmed and compared exactly, so "UnusedAttribute,
        // LinkRolePurpose" suppresses the check; an absent attribute reads as an empty string and
        // matches nothing.
        return ignoreAttr.split(',').any { it.trim() == "LinkRolePurpose" }
    }
}
