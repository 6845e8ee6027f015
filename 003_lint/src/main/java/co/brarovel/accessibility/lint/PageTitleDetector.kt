/*
 * Checks every call named setTitle in source code. It tries to reduce the call's first argument to
 * a constant string and reports when that string is not a meaningful page title. A title fails
 * when it is blank, the word "null", shorter than three characters, or one of a few generic words.
 * An argument that does not resolve to a String, such as a resource ID or a runtime value, is
 * silently skipped.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.intellij.psi.PsiMethod
import org.jetbrains.uast.UCallExpression

/**
 * Detector for pages (Activities and Fragments) that don't have meaningful titles.
 * 
 * This detector catches cases where setTitle() is called with generic or empty values
 * instead of meaningful page titles.
 */
@Suppress("UnstableApiUsage")
class PageTitleDetector : Detector(), SourceCodeScanner {

    companion object {
        val ISSUE_PAGE_MISSING_MEANINGFUL_TITLE = Issue.create(
            id = "PageMissingMeaningfulTitle",
            briefDescription = "Page lacks meaningful title",
            explanation = """
                Pages (Activities and Fragments) must have meaningful titles that clearly describe the page's purpose or content.
                This helps users with page readers understand what page they are on.
                
                Avoid generic titles like "Main", "Screen", "Page", "Activity", or empty strings.
                Use descriptive titles like "Settings", "User Profile", "Shopping Cart", etc.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                PageTitleDetector::class.java,
                Scope.JAVA_FILE_SCOPE
            )
        )
    }

    /**
     * Matching is by method name alone, so a setTitle call on any receiver type, not only
     * activities or fragments, is checked.
     */
    override fun getApplicableMethodNames(): List<String> {
        return listOf("setTitle")
    }

    override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
        // A call with no arguments cannot be judged and is ignored.
        val titleArg = node.valueArguments.firstOrNull() ?: return

        val titleValue = extractStringValue(titleArg)

        // If setTitle is called but we can't resolve the value as a string constant, skip it
        if (titleValue != null) {
            // The report points at the argument itself rather than at the whole call.
            if (!isMeaningfulTitle(titleValue)) {
                context.report(
                    issue = ISSUE_PAGE_MISSING_MEANINGFUL_TITLE,
                    scope = node,
                    location = context.getLocation(titleArg),
                    message = "Page title '$titleValue' is not meaningful. Use a descriptive title that clearly identifies the page's purpose."
                )
            }
        }
    }

    /**
     * Literals are read directly; any other expression goes through UAST constant evaluation. A
     * result that is not a String, such as an Int resource ID or null, becomes null here.
     */
    private fun extractStringValue(expression: org.jetbrains.uast.UExpression): String? {
        return when (expression) {
            is org.jetbrains.uast.ULiteralExpression -> {
                expression.value as? String
            }
            else -> {
                // Try to evaluate the expression to get a constant string value
                expression.evaluate() as? String
            }
        }
    }

    private fun isMeaningfulTitle(title: String): Boolean {
        val normalizedTitle = title.trim().lowercase()
        
        // Empty or literal "null" titles
        if (normalizedTitle.isEmpty() || normalizedTitle == "null") {
            return false
        }
        
        // Generic/meaningless titles
        val meaninglessTitles = setOf(
            "untitled",
            "page",
            "activity",
            "fragment",
            "screen",
            "app",
            "main"
        )
        
        // Example: " Main " normalizes to "main", which is in the set, so it fails; "Go" fails the
        // length test; "Home" passes both tests.
        return !(normalizedTitle in meaninglessTitles) && 
               normalizedTitle.length >= 3
    }
}
