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
 * Checks for EditText fields that do not specify an android:inputType.
 * Providing an input type gives the keyboard a hint on what kind of data
 * is expected, which greatly improves usability for all users, including
 * those who rely on assistive technologies.
 */
class InputTypeDetector : LayoutDetector() {

    companion object {
        /**
         * The issue that flags an `EditText` without the `android:inputType` attribute.
         */
        val ISSUE_MISSING_INPUT_TYPE = Issue.create(
            id = "MissingInputType",
            briefDescription = "EditText without an input type",
            explanation = """
                Providing a specific `android:inputType` for an `EditText` helps improve the user experience by showing the most appropriate keyboard.
                For example, `textEmailAddress` will show a keyboard with the '@' symbol, and `numberPassword` will show a numeric keypad.
                This is a crucial hint for users and assistive technologies.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                InputTypeDetector::class.java,
                Scope.RESOURCE_FILE_SCOPE
            )
        )
    }

    /**
     * Only the exact tag "EditText" is visited. Fully qualified subclass tags are not matched.
     */
    override fun getApplicableElements(): Collection<String> = listOf("EditText")

    override fun visitElement(context: XmlContext, element: Element) {
        val androidUri = "http://schemas.android.com/apk/res/android"
        // Only presence in the android namespace is checked; any value, even an empty one, passes.
        // An inputType written without the android prefix is still reported.
        if (!element.hasAttributeNS(androidUri, "inputType")) {
            context.report(
                issue = ISSUE_MISSING_INPUT_TYPE,
                location = context.getNameLocation(element),
                message = "This `EditText` is missing an `inputType`. Specifying an input type helps users by showing the correct keyboard."
            )
        }
    }
}
