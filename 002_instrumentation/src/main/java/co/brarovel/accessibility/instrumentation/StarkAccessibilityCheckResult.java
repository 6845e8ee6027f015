/*
 * Holds one accessibility finding as plain strings, so callers can read it without using the
 * framework's types. fromHierarchyCheckResult takes the check class, category and help URL from
 * the preset lookup, and the type, localized messages and element description from the result
 * itself. The getters return these values unchanged. The fields match the per-result map that
 * AccessibilityChecker uploads, except that check data which cannot be found becomes null fields
 * here instead of absent keys.
 */
package co.brarovel.accessibility.instrumentation;

import com.google.android.apps.common.testing.accessibility.framework.AccessibilityCheckPreset;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheck;
import com.google.android.apps.common.testing.accessibility.framework.AccessibilityHierarchyCheckResult;

import java.util.Locale;

/**
 * A simplified, string-only representation of a single accessibility check result.
 */
public class StarkAccessibilityCheckResult {
    private final String checkClass;
    private final String category;
    private final String helpUrl;
    private final String type;
    private final String title;
    private final String message;
    private final String shortMessage;
    private final String element;
    private final String elementClassName;

    public StarkAccessibilityCheckResult(String checkClass, String category, String helpUrl,
                                         String type, String title, String message, String shortMessage,
                                         String element, String elementClassName) {
        this.checkClass = checkClass;
        this.category = category;
        this.helpUrl = helpUrl;
        this.type = type;
        this.title = title;
        this.message = message;
        this.shortMessage = shortMessage;
        this.element = element;
        this.elementClassName = elementClassName;
    }

    /**
     * A null input gives a null result, so lists built by mapping over findings must allow null
     * entries.
     */
    public static StarkAccessibilityCheckResult fromHierarchyCheckResult(AccessibilityHierarchyCheckResult atfResult) {
        if (atfResult == null) {
            return null;
        }

        // When no preset check matches the source class name, checkClass, category and helpUrl all
        // stay null.
        AccessibilityHierarchyCheck check = AccessibilityCheckPreset.getHierarchyCheckForClassName(
                atfResult.getSourceCheckClass().getName());

        String checkClass = null;
        String category = null;
        String helpUrl = null;

        if (check != null) {
            checkClass = check.getClass().getName();
            // Category is null-checked separately, so a check without a category still supplies
            // its class name and help URL.
            category = check.getCategory() != null ? check.getCategory().name() : null;
            helpUrl = check.getHelpUrl();
        }

        // Uses the same "UNKNOWN" fallback as the upload payload.
        String type = atfResult.getType() != null ? atfResult.getType().toString() : "UNKNOWN";
        // Messages are fetched in the default locale at the time of the call, so the same finding
        // converted under another locale gives different text. Each message is fetched twice, once
        // for the null test and once for the value.
        String title = atfResult.getTitleMessage(Locale.getDefault()) != null ? atfResult.getTitleMessage(Locale.getDefault()).toString() : null;
        String message = atfResult.getMessage(Locale.getDefault()) != null ? atfResult.getMessage(Locale.getDefault()).toString() : null;
        String shortMessage = atfResult.getShortMessage(Locale.getDefault()) != null ? atfResult.getShortMessage(Locale.getDefault()).toString() : null;

        String elementStr = null;
        String elementClassName = null;
        // With no element, both element fields stay null. The class name is set only when an
        // element exists and reports a class name.
        if (atfResult.getElement() != null) {
            elementStr = atfResult.getElement().toString();
            if (atfResult.getElement().getClassName() != null) {
                elementClassName = atfResult.getElement().getClassName().toString();
            }
        }

        return new StarkAccessibilityCheckResult(
                checkClass, category, helpUrl, type, title, message, shortMessage, elementStr, elementClassName
        );
    }

    public String getCheckClass() {
        return checkClass;
    }

    public String getCategory() {
        return category;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getElement() {
        return element;
    }

    public String getElementClassName() {
        return elementClassName;
    }
}
