package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Test

/** Video players, video surfaces and web views. */
class MediaDetectorsTest {

    @Test
    fun videoNeedsCaptionsAndAudioDescriptions() {
        assertEquals(
            listOf(
                "CustomVideoAccessibility res/layout/bad.xml:9",
                "MultimediaMissingAudioDescriptions res/layout/bad.xml:3",
                "MultimediaMissingAudioDescriptions res/layout/bad.xml:10",
                "MultimediaMissingAudioDescriptions res/layout/bad.xml:12",
                "VideoMissingCaptions res/layout/bad.xml:3",
                "VideoMissingCaptions res/layout/bad.xml:6",
                "VideoMissingCaptions res/layout/bad.xml:10",
                "VideoMissingCaptions res/layout/bad.xml:12",
                "VideoOnlyMissingAudioDescriptions res/layout/bad.xml:6",
                "WebViewVideoAccessibility res/layout/bad.xml:8",
            ),
            lint("VideoMissingCaptions,MultimediaMissingAudioDescriptions,VideoOnlyMissingAudioDescriptions," +
                "WebViewVideoAccessibility,CustomVideoAccessibility",
                "res/layout/bad.xml" to layout(
                    "<FrameLayout>",
                    "<VideoView android:id=\"@+id/intro\"/>",
                    "</FrameLayout>",
                    "<FrameLayout>",
                    "<VideoView android:id=\"@+id/silent_tour\"/>",
                    "</FrameLayout>",
                    "<WebView/>",
                    "<SurfaceView android:id=\"@+id/video_surface\"/>",
                    "<androidx.media3.ui.PlayerView/>",
                    "<FrameLayout>",
                    "<VideoView android:id=\"@+id/tour\"/>",
                    "<Button android:id=\"@+id/accept_button\"/>",
                    "<Button android:id=\"@+id/download_button\"/>",
                    "</FrameLayout>"),
                "res/layout/good.xml" to layout(
                    "<FrameLayout>",
                    "<VideoView android:id=\"@+id/intro\" android:contentDescription=\"Intro with audio description\"/>",
                    "<TextView android:id=\"@+id/intro_captions\"/>",
                    "</FrameLayout>",
                    "<FrameLayout>",
                    "<androidx.media3.ui.PlayerView/>",
                    "<androidx.media3.ui.SubtitleView/>",
                    "<TextView android:id=\"@+id/audio_description_track\"/>",
                    "</FrameLayout>",
                    "<SurfaceView android:id=\"@+id/preview\"/>"))
        )
    }

    @Test
    fun everyWebViewGetsTheLanguageNotice() {
        // A WebView gets this report whatever it holds, and the TextView beside it does not.
        assertEquals(
            listOf("WebViewLanguageConsideration res/layout/main.xml:2"),
            lint("WebViewLanguageConsideration", "res/layout/main.xml" to layout("<WebView/>", "<TextView/>"))
        )
    }
}
