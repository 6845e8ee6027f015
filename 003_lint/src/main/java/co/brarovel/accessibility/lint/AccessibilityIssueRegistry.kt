/*
 * Declares the accessibility checks this lint module offers so that lint can discover and run
 * them. The issue list gathers the Issue constants held in each detector's companion object. Each
 * Issue carries its own Implementation naming its detector class and scope, so the registry only
 * has to enumerate them. The API fields state which versions of the lint detector API the checks
 * were built for and still accept. The vendor block identifies who supplies the checks.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue

/**
 * Subclassing IssueRegistry is what lets lint treat this class as the source of the module's
 * issues; it keeps no mutable state of its own.
 */
class AccessibilityIssueRegistry : IssueRegistry() {

    /**
     * The custom getter builds a fresh list on every read rather than caching one. Order follows
     * the grouping comments and has no bearing on how the checks run. Lint only knows the issues
     * returned here, so a new Issue constant added to a detector must also be added to this list.
     * Several detectors contribute more than one entry; for example, AccordionDetector adds both
     * its missing-name and its missing-state issue.
     */
    override val issues: List<Issue>
        get() = listOf(
        FileCounterDetector.ISSUE_FILE_COUNTER,

        // Accordion
        AccordionDetector.ISSUE_ACCORDION_MISSING_NAME,
        AccordionDetector.ISSUE_ACCORDION_MISSING_STATE,

        // ActiveImageDescription
        ActiveImageDescriptionDetector.ISSUE_ACTIVE_IMAGE_DESCRIPTION,

        // Alert
        AlertDetector.ISSUE_ALERT_MISSING_INFO,

        // CheckboxAccessibility
        CheckboxAccessibilityDetector.ISSUE_CHECKBOX_DUPLICATE_LABEL,
        CheckboxAccessibilityDetector.ISSUE_CHECKBOX_GROUP_LEGEND_NOT_COMMUNICATED,
        CheckboxAccessibilityDetector.ISSUE_CHECKBOX_GROUP_MISSING_LABEL,
        CheckboxAccessibilityDetector.ISSUE_CHECKBOX_MISSING_LABEL,
        CheckboxAccessibilityDetector.ISSUE_CHECKBOX_MISSING_STATE,

        // ColorContrast
        ColorContrastDetector.ISSUE_CONTRAST_RECOMMENDATION,
        ColorContrastDetector.ISSUE_LARGE_TEXT_LOW_CONTRAST,
        ColorContrastDetector.ISSUE_SMALL_TEXT_LOW_CONTRAST,
        ColorContrastDetector.ISSUE_UI_CONTROL_BOUNDARY_CONTRAST,

        // ColorInformation
        ColorInformationDetector.ISSUE_COLOR_ONLY_INFORMATION,
        ColorInformationDetector.ISSUE_COLOR_ONLY_STATE,

        // DataTable
        DataTableDetector.ISSUE_GRID_CELL_MISSING_POSITION,
        DataTableDetector.ISSUE_GRID_MISSING_STRUCTURE,
        DataTableDetector.ISSUE_SORTABLE_HEADER_MISSING_ROLE,
        DataTableDetector.ISSUE_SORTABLE_HEADER_MISSING_STATE,
        DataTableDetector.ISSUE_TABLE_CELL_MISSING_CONTENT,
        DataTableDetector.ISSUE_TABLE_CELL_MISSING_HEADER_ASSOCIATION,
        DataTableDetector.ISSUE_TABLE_EMPTY_ROW,
        DataTableDetector.ISSUE_TABLE_EMPTY,
        DataTableDetector.ISSUE_TABLE_MISSING_DESCRIPTION,
        DataTableDetector.ISSUE_TABLE_MISSING_HEADERS,

        // DecorativeImage
        DecorativeImageDetector.ISSUE_DECORATIVE_IMAGE_HAS_DESCRIPTION,
        DecorativeImageDetector.ISSUE_DECORATIVE_IMAGE_NOT_HIDDEN,

        // DefaultLanguage
        DefaultLanguageDetector.ISSUE_LOCALE_CONFIG_EMPTY,
        DefaultLanguageDetector.ISSUE_LOCALE_CONFIG_INVALID_ENTRY,
        DefaultLanguageDetector.ISSUE_MISSING_DEFAULT_STRINGS,
        DefaultLanguageDetector.ISSUE_MISSING_LANGUAGE_CONFIG_API33,
        DefaultLanguageDetector.ISSUE_MISSING_LOCALE_CONFIG_FILE,

        // Heading
        HeadingAttributeDetector.ISSUE_HEADING_MISSING_ATTRIBUTE,

        // InformativeImage
        InformativeImageDetector.ISSUE_INFORMATIVE_IMAGE_DESCRIPTION,

        // InputType
        InputTypeDetector.ISSUE_MISSING_INPUT_TYPE,

        // LabelVisibility
        LabelVisibilityDetector.ISSUE_LABEL_NOT_VISIBLE,

        // LinkColorContrast
        LinkColorContrastDetector.ISSUE_LINK_COLOR_ONLY_DIFFERENTIATION,
        LinkColorContrastDetector.ISSUE_LINK_INSUFFICIENT_COLOR_CONTRAST,
        LinkColorContrastDetector.ISSUE_LINK_NO_DIFFERENTIATION,

        // LinkRole
        LinkRoleDetector.ISSUE_LINK_ROLE_PURPOSE,

        // MenuButtonAccessibility
        MenuButtonAccessibilityDetector.ISSUE_MENU_BUTTON_MISSING_ACTION_INDICATION,
        MenuButtonAccessibilityDetector.ISSUE_MENU_BUTTON_UNCLEAR_PURPOSE,

        // MenuItemAccessibility
        MenuItemAccessibilityDetector.ISSUE_EMPTY_MENU,
        MenuItemAccessibilityDetector.ISSUE_MENU_ITEM_MISSING_STATE_INFO,
        MenuItemAccessibilityDetector.ISSUE_MENU_ITEM_MISSING_SUBMENU_INDICATION,
        MenuItemAccessibilityDetector.ISSUE_MENU_ITEM_UNCLEAR_ROLE,

        // PageTitle
        PageTitleDetector.ISSUE_PAGE_MISSING_MEANINGFUL_TITLE,

        // ProgressBar
        ProgressBarDetector.ISSUE_PROGRESS_BAR_LABEL,
        ProgressBarDetector.ISSUE_PROGRESS_BAR_LIVE_REGION,
        ProgressBarDetector.ISSUE_PROGRESS_BAR_ROLE,

        // ProgressSpinner
        ProgressSpinnerDetector.ISSUE_PROGRESS_SPINNER_LABEL,

        // RadioButtonAccessibility
        RadioButtonAccessibilityDetector.ISSUE_EMPTY_RADIO_GROUP,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_BUTTON_DUPLICATE_LABEL,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_BUTTON_MISSING_LABEL,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_BUTTON_MISSING_STATE,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_BUTTON_NOT_IN_GROUP,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_GROUP_MISSING_LABEL,
        RadioButtonAccessibilityDetector.ISSUE_RADIO_GROUP_NO_SELECTION,

        // RatingControl
        RatingControlDetector.ISSUE_RATING_MISSING_NAME,
        RatingControlDetector.ISSUE_RATING_MISSING_VALUE,
        RatingControlDetector.ISSUE_RATING_NOT_OPERABLE,

        // SeekBarLabel
        SeekBarLabelDetector.ISSUE_SEEKBAR_MISSING_LABELFOR_ASSOCIATION,

        // SliderLabel
        SliderLabelDetector.ISSUE_SLIDER_LABEL,

        // SpinnerAccessibility
        SpinnerAccessibilityDetector.ISSUE_SPINNER_MISSING_LABEL_ASSOCIATION,
        SpinnerAccessibilityDetector.ISSUE_SPINNER_MISSING_VISIBLE_LABEL_ASSOCIATION,
        SpinnerAccessibilityDetector.ISSUE_SPINNER_NO_ENTRIES,

        // SwitchLabel
        SwitchLabelDetector.ISSUE_SWITCH_LABEL,

        // TabAccessibility
        TabAccessibilityDetector.ISSUE_TAB_INCOMPLETE_ACCESSIBILITY_INFO,
        TabAccessibilityDetector.ISSUE_TAB_MISSING_ACCESSIBILITY_INFO,

        // TextFieldLabel
        TextFieldLabelDetector.ISSUE_EMAIL_FIELD_MISSING_CONTEXT,
        TextFieldLabelDetector.ISSUE_NUMBER_FIELD_MISSING_CONTEXT,
        TextFieldLabelDetector.ISSUE_PASSWORD_FIELD_VISIBLE_LABEL,
        TextFieldLabelDetector.ISSUE_TEXT_FIELD_LABEL_NOT_VISIBLE,
        TextFieldLabelDetector.ISSUE_TEXT_FIELD_MISSING_VISIBLE_LABEL_ASSOCIATION,
        TextFieldLabelDetector.ISSUE_TEXT_INPUT_LAYOUT_MISSING_HINT,

        // TextSizeUnit
        TextSizeUnitDetector.ISSUE_TEXT_SIZE_UNIT,

        // ToggleButton
        ToggleButtonDetector.ISSUE_TOGGLE_MISSING_NAME,
        ToggleButtonDetector.ISSUE_TOGGLE_MISSING_STATE,
        ToggleButtonDetector.ISSUE_TOGGLE_MISSING_VISIBLE_LABEL,

        // TouchTargetSize
        TouchTargetSizeDetector.ISSUE_TOUCH_TARGET_TOO_SMALL,

        // VideoAccessibility
        VideoAccessibilityDetector.ISSUE_CUSTOM_VIDEO_ACCESSIBILITY,
        VideoAccessibilityDetector.ISSUE_MULTIMEDIA_MISSING_AUDIO_DESCRIPTIONS,
        VideoAccessibilityDetector.ISSUE_VIDEO_MISSING_CAPTIONS,
        VideoAccessibilityDetector.ISSUE_VIDEO_ONLY_MISSING_AUDIO_DESCRIPTIONS,
        VideoAccessibilityDetector.ISSUE_WEBVIEW_VIDEO_ACCESSIBILITY,

        // WebViewLanguage
        WebViewLanguageDetector.ISSUE_WEBVIEW_LANGUAGE_CONSIDERATION,
    )

    /**
     * Lint detector API level the checks were compiled against, which lint compares with its own
     * current level when loading the registry. It is a fixed literal, so moving to a newer lint
     * dependency means updating it by hand.
     */
    override val api: Int = 16

    /**
     * Oldest lint API level the registry claims to work with, so levels 8 through 16 form the
     * declared compatible range.
     */
    override val minApi: Int = 8

    /**
     * Vendor details attached to the issues from this registry, telling users of the checks who
     * provides them and where to send feedback; the three fields are plain strings and are not
     * checked.
     */
    override val vendor: Vendor = Vendor(
        vendorName = "Example Vendor Ltd",
        feedbackUrl = "https://vendor.example/support/contact-us",
        contact = "support@vendor.example"
    )
}
