/*
 * Runs lint over small whole projects to check the language-setup rules and a counter of scanned
 * files. defaultLanguage adds files one mix at a time and shows which single rule each mix of
 * strings, manifest and locale config leaves standing. Gradle cases go through lintGradleProject,
 * which writes a project descriptor into a fresh temporary folder. The counter test runs lint
 * twice on separate folders and reads the count file that each run leaves under build.
 */
package co.brarovel.accessibility.lint

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Checks that look at the project as a whole: its default language and the files scanned. */
class ProjectDetectorsTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * All five language ids run together in every case, so each expectation also shows that the
     * other four stay silent.
     */
    private val languageIds = "MissingDefaultLanguage,MissingLanguageConfigApi33,MissingLocaleConfigFile,EmptyLocaleConfig," +
        "InvalidLocaleConfigEntry"
    private val strings = "res/values/strings.xml" to "<resources><string name=\"app_name\">Shop</string></resources>"
    private val localeConfigManifest = "AndroidManifest.xml" to "<manifest xmlns:android=\"$ANDROID_NS\" package=\"com.example\">\n" +
        "<application android:localeConfig=\"@xml/locales_config\"/>\n</manifest>"

    private fun localeConfig(vararg lines: String) =
        "res/xml/locales_config.xml" to "<locale-config xmlns:android=\"$ANDROID_NS\">\n${lines.joinToString("\n")}\n</locale-config>"

    @Test
    fun defaultLanguage() {
        // With no files at all, the missing default language is reported on the project root '.'
        // rather than on a file line.
        assertEquals(listOf("MissingDefaultLanguage ."), lint(languageIds))
        assertEquals(emptyList<String>(), lint(languageIds, strings))
        // Once the manifest names a locale config, a missing file is reported on the manifest even
        // when strings.xml exists, and no default-language report is made.
        assertEquals(listOf("MissingLocaleConfigFile AndroidManifest.xml"), lint(languageIds, localeConfigManifest))
        assertEquals(listOf("MissingLocaleConfigFile AndroidManifest.xml"), lint(languageIds, localeConfigManifest, strings))
        // One named locale is enough, and no strings.xml is needed.
        assertEquals(emptyList<String>(), lint(languageIds, localeConfigManifest, localeConfig("<locale android:name=\"en\"/>")))
        assertEquals(listOf("EmptyLocaleConfig res/xml/locales_config.xml:1"), lint(languageIds, localeConfigManifest, localeConfig()))
        assertEquals(
            listOf("InvalidLocaleConfigEntry res/xml/locales_config.xml:2"),
            lint(languageIds, localeConfigManifest, localeConfig("<locale/>", "<locale android:name=\"en\"/>"))
        )
    }

    /** Lint's driver takes a folder with a build.gradle only through a project descriptor. */
    private fun lintGradleProject(buildGradle: String): List<String> {
        val dir = temp.newFolder()
        val descriptor = File(dir, "project.xml")
        // The rules jar path comes from the lint.rulesJar system property, so the test JVM must be
        // started with it set.
        descriptor.writeText("<project><module name=\"app\" android=\"true\"><manifest file=\"AndroidManifest.xml\"/>" +
            "<lint-checks jar=\"${System.getProperty("lint.rulesJar")}\"/></module></project>")
        return lint(languageIds, "build.gradle" to buildGradle, projectDir = dir, extraArgs = listOf("--project", descriptor.path))
    }

    @Test
    fun minSdkIsReadFromBuildGradle() {
        // minSdk 33, in either spelling, swaps the default-language report for one on the
        // manifest. At 26 the plain default-language report returns.
        assertEquals(listOf("MissingLanguageConfigApi33 AndroidManifest.xml"), lintGradleProject("android { defaultConfig { minSdk 33 } }"))
        assertEquals(listOf("MissingLanguageConfigApi33 AndroidManifest.xml"), lintGradleProject("android { defaultConfig { minSdkVersion 33 } }"))
        assertEquals(listOf("MissingDefaultLanguage ."), lintGradleProject("android { defaultConfig { minSdk 26 } }"))
    }

    @Test
    fun fileCounterCountsEachScannedFileOnce() {
        // Shapes.kt declares two classes, Circle and Square. A counter that advanced per class
        // rather than per file would add four, not three.
        val files = arrayOf(
            "res/layout/main.xml" to layout("<TextView/>"),
            "src/com/example/Shapes.kt" to "package com.example\n\nclass Circle {\n    fun area() = 1\n}\n\nclass Square\n",
        )
        val first = temp.newFolder()
        lint("StarkFileCounter", *files, projectDir = first)
        val second = temp.newFolder()
        lint("StarkFileCounter", *files, projectDir = second)

        // The count runs on across projects: the second adds its manifest, layout and source file.
        val before = File(first, "build/stark-file-counter.txt").readText().toInt()
        assertEquals(before + 3, File(second, "build/stark-file-counter.txt").readText().toInt())
    }
}
