/*
 * Flags video-capable views in layout XML that show no sign of captions or audio descriptions.
 * Lint calls visitElement for each matching tag. It dispatches by tag name to one check per view
 * family, and each check reports a companion-object Issue at the tag name's location. The helper
 * predicates read only the element's android:id and android:contentDescription, plus the ids or
 * tag names of its direct siblings under the same parent. The verdict therefore rests on naming
 * conventions in the layout rather than on how the player is configured at runtime. No state is
 * kept between elements.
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
 * Lint detector for video accessibility features.
 *
 * Detects video components that may be missing accessibility features:
 * - Video content missing captions for deaf/hard-of-hearing users
 * - Multimedia content missing audio descriptions for visually impaired users
 * - Video-only content missing audio descriptions
 * - WebView components that may contain video requiring accessibility
 */
class VideoAccessibilityDetector : LayoutDetector() {

    /**
     * All five issues use RESOURCE_FILE_SCOPE, so each is evaluated per layout file. The three
     * caption and audio-description issues are warnings at priority 5, while the WebView and
     * custom-surface issues are informational at priority 2.
     */
    companion object {
        /**
         * Reported by both checkVideoView and checkExoPlayerView, each with its own message text.
         */
        val ISSUE_VIDEO_MISSING_CAPTIONS = Issue.create(
            id = "VideoMissingCaptions",
            briefDescription = "Video content missing captions",
            explanation = """
                Video content should have captions to ensure accessibility 
                for users who are deaf or hard of hearing. Captions should include:
                
                • Spoken dialogue and narration
                • Speaker identification when not clear from context
                • Important sound effects and music descriptions
                • Proper timing synchronization with the audio
                
                For VideoView, implement captions using:
                • MediaController with caption support
                • Custom caption overlay views
                • Subtitle files (SRT, VTT, etc.)
                
                For ExoPlayer, use:
                • SubtitleView for displaying captions
                • PlayerControlView with caption selection
                • MediaItem with subtitle configurations
                
                Ensure captions can be toggled on/off by the user and support proper styling.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(VideoAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Chosen over the video-only issue whenever isVideoOnlyContent finds no silent or
         * video-only keyword, so it is the default for a view lacking audio descriptions.
         */
        val ISSUE_MULTIMEDIA_MISSING_AUDIO_DESCRIPTIONS = Issue.create(
            id = "MultimediaMissingAudioDescriptions",
            briefDescription = "Multimedia content missing audio descriptions",
            explanation = """
                If a video has sound, include descriptions of the important visuals for visually
                impaired users.
                
                Audio descriptions should:
                • Describe important visual content not communicated in the main audio
                • Include actions, scene changes, text on screen, and visual context
                • Be timed to fit in natural pauses in the main audio
                • Not interfere with important audio content
                
                Implementation options:
                • Separate audio description track
                • Extended audio descriptions with pause/resume functionality
                • Text descriptions that can be read by screen readers
                • Alternative audio track with descriptions integrated
                
                Consider providing user controls to enable/disable audio descriptions.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(VideoAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Reported only when the element's own id or contentDescription marks it as silent or
         * video-only.
         */
        val ISSUE_VIDEO_ONLY_MISSING_AUDIO_DESCRIPTIONS = Issue.create(
            id = "VideoOnlyMissingAudioDescriptions",
            briefDescription = "Video-only content missing audio descriptions", 
            explanation = """
                If a video has no sound, include descriptions of the important visuals for visually
                impaired users.
                
                Since video-only content has no main audio track, audio descriptions should communicate:
                • All visual information necessary to understand the content
                • Actions, movements, and scene changes
                • Text that appears on screen
                • Visual context and setting descriptions
                • Any other relevant visual elements
                
                Implementation options:
                • Audio track with complete descriptions
                • Text alternative that fully describes the video content
                • Audio file that can be played alongside the video
                • Screen reader accessible text descriptions
                
                The audio description should be comprehensive since there's no other audio to supplement.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(VideoAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised for every WebView with no condition attached; see checkWebView.
         */
        val ISSUE_WEBVIEW_VIDEO_ACCESSIBILITY = Issue.create(
            id = "WebViewVideoAccessibility",
            briefDescription = "WebView may contain video requiring accessibility support",
            explanation = """
                WebViews that may contain video content should ensure embedded videos are accessible 
                to users with disabilities.
                
                For HTML5 video elements in WebViews:
                • Use <track> elements to provide captions (kind="captions" or kind="subtitles")
                • Provide audio description tracks (kind="descriptions")
                • Include proper controls attribute for user interaction
                • Ensure video player controls are keyboard accessible
                • Provide fallback content for unsupported formats
                
                Example HTML5 video with accessibility:
                <video controls>
                    <source src="video.mp4" type="video/mp4">
                    <track kind="captions" src="captions.vtt" srclang="en" label="English">
                    <track kind="descriptions" src="descriptions.vtt" srclang="en" label="English Descriptions">
                    <p>Your browser doesn't support HTML5 video. <a href="video.mp4">Download the video</a>.</p>
                </video>
                
                Consider enabling JavaScript interfaces to communicate video accessibility status 
                between web content and the Android app.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(VideoAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )

        /**
         * Raised only for a SurfaceView or TextureView whose id suggests video use.
         */
        val ISSUE_CUSTOM_VIDEO_ACCESSIBILITY = Issue.create(
            id = "CustomVideoAccessibility", 
            briefDescription = "Custom video implementation should support accessibility",
            explanation = """
                Custom video implementations using SurfaceView or TextureView should provide 
                accessibility features equivalent to standard video players.
                
                Required accessibility features:
                • Synchronized captions/subtitles
                • Audio descriptions for visual content
                • Accessible media controls (play, pause, seek, volume)
                • Screen reader announcements for state changes
                • Keyboard navigation support
                
                Implementation considerations:
                • Use MediaController or custom accessible controls
                • Provide text alternatives for visual elements
                • Announce playback state changes via accessibility services
                • Support external subtitle files
                • Allow users to toggle accessibility features
                
                Consider using established video players like ExoPlayer that have built-in 
                accessibility support rather than implementing custom solutions.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 2, 
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(VideoAccessibilityDetector::class.java, Scope.RESOURCE_FILE_SCOPE)
        )
    }

    /**
     * Lint invokes visitElement only for tags whose name equals one of these strings exactly. A
     * fully qualified tag such as android.widget.VideoView is therefore not matched by the plain
     * VideoView entry.
     */
    override fun getApplicableElements(): Collection<String> = listOf(
        // Android Video Elements
        "VideoView",
        "com.google.android.exoplayer2.ui.PlayerView",
        "com.google.android.exoplayer2.ui.StyledPlayerView", 
        "androidx.media3.ui.PlayerView",
        "androidx.media3.ui.StyledPlayerView",
        // WebView elements that may contain video
        "WebView",
        // Custom video implementations  
        "MediaPlayer",
        "SurfaceView",
        "TextureView"
    )

    override fun visitElement(context: XmlContext, element: Element) {
        // Dispatches on the exact tag name. The exoplayer2 and media3 player views share one check
        // because they are tested for the same sibling components.
        when (element.tagName) {
            "VideoView" -> checkVideoView(context, element)
            "com.google.android.exoplayer2.ui.PlayerView",
            "com.google.android.exoplayer2.ui.StyledPlayerView", 
            "androidx.media3.ui.PlayerView",
            "androidx.media3.ui.StyledPlayerView" -> checkExoPlayerView(context, element)
            "WebView" -> checkWebView(context, element)
            "SurfaceView", "TextureView" -> checkVideoSurface(context, element)
        }
    }

    /**
     * Runs the caption check and the audio-description check independently, so one VideoView can
     * receive two reports. Example: a VideoView with id @+id/silent_intro and no siblings fails
     * both checks. isVideoOnlyContent then sees "silent" in the id, so the result is one captions
     * warning plus one video-only warning.
     */
    private fun checkVideoView(context: XmlContext, element: Element) {
        // Check for captions support
        val hasCaptions = hasCaptionsSupport(element)
        if (!hasCaptions) {
            context.report(
                issue = ISSUE_VIDEO_MISSING_CAPTIONS,
                location = context.getNameLocation(element),
                message = "VideoView should provide synchronized captions for video content. " +
                         "Ensure captions are available through MediaController or custom implementation."
            )
        }
        
        // Check for audio descriptions support
        val hasAudioDescriptions = hasAudioDescriptionsSupport(element)
        // At most one of the two audio-description issues is reported per element;
        // isVideoOnlyContent decides which one.
        if (!hasAudioDescriptions) {
            // Determine if this is video-only content
            val isVideoOnly = isVideoOnlyContent(element)
            
            if (isVideoOnly) {
                // The message text differs from the ExoPlayer path, but the issue id is the same,
                // so suppressing by id covers both paths.
                context.report(
                    issue = ISSUE_VIDEO_ONLY_MISSING_AUDIO_DESCRIPTIONS,
                    location = context.getNameLocation(element),
                    message = "Video-only content should include audio descriptions to communicate " +
                             "visual information to users who are visually impaired."
                )
            } else {
                context.report(
                    issue = ISSUE_MULTIMEDIA_MISSING_AUDIO_DESCRIPTIONS,
                    location = context.getNameLocation(element),
                    message = "Multimedia content should include audio descriptions to communicate " +
                             "important visual information not available in the main audio track."
                )
            }
        }
    }

    /**
     * Follows the same flow as checkVideoView, except that captions count only when a known
     * SubtitleView or PlayerControlView sibling exists. A sibling whose id merely mentions
     * "subtitle" does not satisfy the check here. Audio descriptions use the same keyword test as
     * VideoView.
     */
    private fun checkExoPlayerView(context: XmlContext, element: Element) {
        // Check for captions configuration
        val hasCaptions = hasExoPlayerCaptionsEnabled(element)
        if (!hasCaptions) {
            context.report(
                issue = ISSUE_VIDEO_MISSING_CAPTIONS,
                location = context.getNameLocation(element),
                message = "ExoPlayer should be configured with subtitle/caption support. " +
                         "Enable captions using SubtitleView or PlayerControlView with caption options."
            )
        }
        
        // Check for audio descriptions support
        val hasAudioDescriptions = hasAudioDescriptionsSupport(element)
        if (!hasAudioDescriptions) {
            val isVideoOnly = isVideoOnlyContent(element)
            
            if (isVideoOnly) {
                context.report(
                    issue = ISSUE_VIDEO_ONLY_MISSING_AUDIO_DESCRIPTIONS,
                    location = context.getNameLocation(element), 
                    message = "Video-only content should include audio descriptions. " +
                             "Consider providing alternative audio tracks or text descriptions."
                )
            } else {
                context.report(
                    issue = ISSUE_MULTIMEDIA_MISSING_AUDIO_DESCRIPTIONS,
                    location = context.getNameLocation(element),
                    message = "Multimedia content should include audio descriptions for visual elements. " +
                             "Configure ExoPlayer to support alternative audio tracks with descriptions."
                )
            }
        }
    }

    /**
     * Reports every WebView without inspecting it, because layout XML says nothing about the
     * content loaded at runtime. WebViewLanguageDetector also reports each WebView, so one tag
     * yields two informational entries.
     */
    private fun checkWebView(context: XmlContext, element: Element) {
        // Report that WebViews may contain video requiring accessibility considerations
        context.report(
            issue = ISSUE_WEBVIEW_VIDEO_ACCESSIBILITY,
            location = context.getNameLocation(element),
            message = "WebView may contain video content. Ensure any embedded videos have " +
                     "synchronized captions and audio descriptions. Use HTML5 video with " +
                     "<track> elements for captions and provide audio description tracks."
        )
    }

    /**
     * Example: a TextureView with id @+id/player_surface contains "player" and is reported. One
     * with @+id/camera_preview matches no keyword and is left alone, as is one with no id at all.
     */
    private fun checkVideoSurface(context: XmlContext, element: Element) {
        // Check if this looks like a video surface implementation
        val looksLikeVideoSurface = isLikelyVideoSurface(element)
        
        if (looksLikeVideoSurface) {
            context.report(
                issue = ISSUE_CUSTOM_VIDEO_ACCESSIBILITY,
                location = context.getNameLocation(element),
                message = "Custom video implementation detected. Ensure synchronized captions " +
                         "and audio descriptions are provided for video content. Consider using " +
                         "MediaController or custom accessibility controls."
            )
        }
    }

    /**
     * Looks only at direct children of the same parent, since childNodes is not recursive, so a
     * caption view nested inside a sibling container is not found. When the element is the layout
     * root, its parent is the Document rather than an Element, so the loop is skipped and the
     * result is false.
     */
    private fun hasCaptionsSupport(element: Element): Boolean {
        val androidNS = "http://schemas.android.com/apk/res/android"
        
        // Look for caption-related sibling elements
        val parent = element.parentNode
        if (parent is Element) {
            val siblings = parent.childNodes
            // NodeList is walked by index through length and item because the org.w3c.dom
            // interface is not a Kotlin Iterable.
            for (i in 0 until siblings.length) {
                val sibling = siblings.item(i)
                // Skips the element itself and any non-element nodes, such as whitespace text and
                // comments.
                if (sibling is Element && sibling != element) {
                    val tagName = sibling.tagName
                    // getAttributeNS returns an empty string when the attribute is absent, so a
                    // sibling without an id never matches. The test is a case-insensitive
                    // substring match: "@+id/player_subtitles" counts. "cc" must stand as a word of
                    // the id, as in "@+id/CC_toggle" or "@+id/ccButton", not inside "accept".
                    val id = sibling.getAttributeNS(androidNS, "id")
                    // Look for caption-related elements
                    if (tagName == "SubtitleView" ||
                        id.contains("subtitle", ignoreCase = true) ||
                        id.contains("caption", ignoreCase = true) ||
                        Regex("(?<![A-Za-z])cc(?![a-z])|C[Cc](?![a-z])").containsMatchIn(id)) {
                        // Stops at the first matching sibling; later siblings are not examined.
                        return true
                    }
                }
            }
        }
        
        return false
    }

    /**
     * Matches sibling tags by exact fully qualified name for both the exoplayer2 and media3
     * packages. The element's own attributes and sibling ids play no part, and a root element
     * yields false, as in hasCaptionsSupport.
     */
    private fun hasExoPlayerCaptionsEnabled(element: Element): Boolean {
        // Check for SubtitleView configuration or caption controls
        val parent = element.parentNode
        if (parent is Element) {
            val siblings = parent.childNodes
            for (i in 0 until siblings.length) {
                val sibling = siblings.item(i)
                if (sibling is Element && sibling != element) {
                    // A control view with any other tag name is not recognised, even if its id
                    // mentions captions or subtitles.
                    when (sibling.tagName) {
                        "androidx.media3.ui.SubtitleView",
                        "com.google.android.exoplayer2.ui.SubtitleView",
                        "androidx.media3.ui.PlayerControlView",
                        "com.google.android.exoplayer2.ui.PlayerControlView" -> return true
                    }
                }
            }
        }
        
        return false
    }

    /**
     * Siblings are checked before the element's own attributes. Any sibling id containing one of
     * the keywords is enough, e.g. "@+id/video_description"; "ad_" must start a word of the id, so
     * "@+id/download_button" does not count.
     */
    private fun hasAudioDescriptionsSupport(element: Element): Boolean {
        val androidNS = "http://schemas.android.com/apk/res/android"
        
        // Check for indicators of audio description support
        val contentDescription = element.getAttributeNS(androidNS, "contentDescription")
        // Both attributes are read before the sibling scan but consulted only after it finds
        // nothing. On the element itself, only the phrase "audio description" (with a space) in
        // contentDescription, or "audio_description" in the id, counts.
        val id = element.getAttributeNS(androidNS, "id")
        
        // Look for audio description related elements or attributes
        val parent = element.parentNode
        if (parent is Element) {
            val siblings = parent.childNodes
            for (i in 0 until siblings.length) {
                val sibling = siblings.item(i)
                if (sibling is Element && sibling != element) {
                    val siblingId = sibling.getAttributeNS(androidNS, "id")
                    // Since "description" alone suffices, the audio_desc test only adds ids such
                    // as @+id/audio_desc_toggle that lack the full word.
                    if (siblingId.contains("audio_description", ignoreCase = true) ||
                        siblingId.contains("audio_desc", ignoreCase = true) ||
                        Regex("(?<![A-Za-z])ad_|A[Dd]_").containsMatchIn(siblingId) ||
                        siblingId.contains("description", ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        
        // Check attributes for audio description indicators
        return contentDescription.contains("audio description", ignoreCase = true) ||
               id.contains("audio_description", ignoreCase = true)
    }

    /**
     * Only chooses which of the two audio-description issues to report; it is never reached when
     * audio descriptions are found. The id is tested for "video_only" with an underscore and
     * contentDescription for "video only" with a space, while "silent" counts in either. Example:
     * a contentDescription of "Silent product demo" returns true.
     */
    private fun isVideoOnlyContent(element: Element): Boolean {
        val androidNS = "http://schemas.android.com/apk/res/android"
        
        // Check for indicators that this is video-only (no audio track)
        val id = element.getAttributeNS(androidNS, "id")
        val contentDescription = element.getAttributeNS(androidNS, "contentDescription")
        
        // Look for keywords that suggest video-only content
        return id.contains("video_only", ignoreCase = true) ||
               id.contains("silent", ignoreCase = true) ||
               contentDescription.contains("video only", ignoreCase = true) ||
               contentDescription.contains("silent", ignoreCase = true)
    }

    /**
     * Any of the four substrings anywhere in the id counts, case-insensitively, so
     * @+id/multimedia_frame or @+id/livestream both match. A view without an id is never reported.
     */
    private fun isLikelyVideoSurface(element: Element): Boolean {
        val androidNS = "http://schemas.android.com/apk/res/android"
        
        // Check IDs and other indicators that this might be video-related
        val id = element.getAttributeNS(androidNS, "id")
        
        return id.contains("video", ignoreCase = true) ||
               id.contains("player", ignoreCase = true) ||
               id.contains("media", ignoreCase = true) ||
               id.contains("stream", ignoreCase = true)
    }
}
