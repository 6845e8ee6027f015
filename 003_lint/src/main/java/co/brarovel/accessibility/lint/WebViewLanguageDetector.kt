/*
 * Reports an informational lint entry on each WebView tag in a layout, reminding that loaded web
 * content needs lang attributes. The detector keeps no state and inspects no attributes:
 * getApplicableElements limits visits to the plain WebView tag, and visitElement reports at the
 * tag name for every element it receives.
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

class WebViewLanguageDetector : LayoutDetector() {

    companion object {
        val ISSUE_WEBVIEW_LANGUAGE_CONSIDERATION = Issue.create(
            id = "WebViewLanguageConsideration",
            briefDescription = "WebView requires language accessibility consideration",
            explanation = """
                WebViews must ensure that web content has proper language identification 
                for accessibility compliance. When using WebViews:
                
                • Ensure HTML content includes lang attributes
                • Set proper language on the <html> element  
                • Use lang attributes for content in different languages
                
                This is essential for screen readers to properly announce content and 
                switch between language-specific voice settings.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(WebViewLanguageDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Matches only the unqualified WebView tag name; a fully qualified or subclassed WebView tag
     * is not visited.
     */
    override fun getApplicableElements(): Collection<String> = listOf("WebView")

    /**
     * No condition is checked, so the report appears even when the loaded content already declares
     * lang.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        context.report(
            issue = ISSUE_WEBVIEW_LANGUAGE_CONSIDERATION,
            location = context.getNameLocation(element),
            message = "WebView detected. Ensure that web content loaded has proper lang attributes for accessibility."
        )
    }
}
