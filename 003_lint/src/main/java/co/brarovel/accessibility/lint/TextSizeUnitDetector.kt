/*
 * Warns when a textSize attribute in a layout uses a unit that does not follow the user's font
 * scale. As a LayoutDetector it is called only for layout resources. visitAttribute looks only at
 * the attribute's value and picks one of two messages by its suffix.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.LayoutDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Attr

class TextSizeUnitDetector : LayoutDetector() {

    companion object {
        val ISSUE_TEXT_SIZE_UNIT = Issue.create(
                id = "UseSpForText",
                briefDescription = "Text size defined in `dp`",
                explanation = """
                    Using `dp` for text sizes prevents the text from scaling according to the user's system-wide font size preference.
                    To ensure your app's text is accessible to users with visual impairments who need larger text, you must use `sp` (scalable pixels) for all text sizes.
                """.trimIndent(),
                category = Category.A11Y,
                priority = 5,
                severity = Severity.WARNING,
                implementation = Implementation(
                        TextSizeUnitDetector::class.java,
                        Scope.RESOURCE_FILE_SCOPE
                )
        )
    }

    /**
     * Only textSize is visited; other attributes that take dimensions are not checked.
     */
    override fun getApplicableAttributes(): Collection<String> = listOf("textSize")

    override fun visitAttribute(context: XmlContext, attribute: Attr) {
        val value = attribute.value
        // These are suffix tests on the raw value. 14dp and 14dip take the dp message; dip does
        // not end with dp, so it needs its own test. 14px takes the px message, while 14sp, 14pt
        // or a reference such as @dimen/body_text raise nothing.
        if (value.endsWith("dp") || value.endsWith("dip")) {
            context.report(
                    ISSUE_TEXT_SIZE_UNIT,
                    context.getLocation(attribute),
                    "Text size should be defined using `sp` units to allow for user-based font scaling, not `dp`."
            )
        } else if (value.endsWith("px")) {
            // Both messages report the same issue at the attribute's own location; only the named
            // unit differs.
            context.report(
                    ISSUE_TEXT_SIZE_UNIT,
                    context.getLocation(attribute),
                    "Text size should be defined using `sp` units to allow for user-based font scaling, not `px`."
            )
        }
    }
}
