/*
 * Checks that an Android project has a default language, through either a default
 * res/values/strings.xml or an android:localeConfig backed by a locales_config resource, and
 * checks the shape of that locales_config file. visitElement runs while lint visits manifest and
 * resource XML. It sets the flags and file fields, and it reports bad locales_config structure or
 * entries on the spot. afterCheckRootProject runs once every file has been visited. It reads the
 * minimum SDK from the Gradle script, picks the API 33+ rule set or the older one, and reports at
 * most one project-level issue through the report helpers.
 */
package co.brarovel.accessibility.lint

import co.brarovel.accessibility.lint.utils.AndroidLintUtils
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Context
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Location
import com.android.tools.lint.detector.api.Project
import com.android.tools.lint.detector.api.ResourceXmlDetector
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.File
import java.util.EnumSet

/**
 * Detects missing default language configuration required for accessibility compliance.
 * 
 * For apps targeting minSdkVersion < API 33:
 * - Requires res/values/strings.xml as fallback
 * 
 * For apps targeting minSdkVersion >= API 33:
 * - Requires android:localeConfig in <application> tag in AndroidManifest.xml
 * - AND requires the referenced locales_config.xml file to exist
 * - Alternative: res/values/strings.xml also accepted as fallback
 */
class DefaultLanguageDetector : ResourceXmlDetector() {

    companion object {
        /**
         * Reported from afterCheckRootProject only on the below-33 path, when no default
         * strings.xml was seen or found on disk.
         */
        val ISSUE_MISSING_DEFAULT_STRINGS = Issue.create(
            id = "MissingDefaultLanguage",
            briefDescription = "Missing default language configuration",
            explanation = """
                For accessibility compliance, your app should have a clear default language configuration.
                
                For apps with minSdkVersion < API 33:
                • Ensure res/values/strings.xml exists and contains your primary language strings
                • This serves as the fallback language when the user's preferred language is not available
                
                The default language helps screen readers and other assistive technologies 
                properly pronounce and present content to users.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DefaultLanguageDetector::class.java,
                EnumSet.of(Scope.ALL_RESOURCE_FILES, Scope.MANIFEST)
            )
        )

        /**
         * Reported only on the API 33+ path, when there is neither a localeConfig attribute nor a
         * default strings.xml.
         */
        val ISSUE_MISSING_LANGUAGE_CONFIG_API33 = Issue.create(
            id = "MissingLanguageConfigApi33",
            briefDescription = "Missing language configuration for API 33+",
            explanation = """
                For apps targeting API 33 and above, proper language configuration is essential for accessibility.
                
                You should implement one of the following:
                • Add android:localeConfig="@xml/locales_config" to your <application> tag in AndroidManifest.xml
                • Create res/xml/locales_config.xml with your supported locales
                • OR ensure res/values/strings.xml exists as fallback
                
                Example locales_config.xml:
                ```xml
                <?xml version="1.0" encoding="utf-8"?>
                <locale-config xmlns:android="http://schemas.android.com/apk/res/android">
                    <locale android:name="en"/>
                    <locale android:name="es"/>
                </locale-config>
                ```
                
                This helps Android and assistive technologies understand which languages 
                your app supports and provide better accessibility support.
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DefaultLanguageDetector::class.java,
                EnumSet.of(Scope.ALL_RESOURCE_FILES, Scope.MANIFEST)
            )
        )

        /**
         * Reported when the manifest declares localeConfig but no locale-config root was visited
         * in a file whose name contains "locales_config".
         */
        val ISSUE_MISSING_LOCALE_CONFIG_FILE = Issue.create(
            id = "MissingLocaleConfigFile",
            briefDescription = "android:localeConfig declared but file missing",
            explanation = """
                Your AndroidManifest.xml declares android:localeConfig but the corresponding 
                locales_config.xml file is missing from res/xml/.
                
                Create res/xml/locales_config.xml with your supported locales:
                ```xml
                <?xml version="1.0" encoding="utf-8"?>
                <locale-config xmlns:android="http://schemas.android.com/apk/res/android">
                    <locale android:name="en"/>
                    <locale android:name="es"/>
                </locale-config>
                ```
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DefaultLanguageDetector::class.java,
                EnumSet.of(Scope.ALL_RESOURCE_FILES, Scope.MANIFEST)
            )
        )

        /**
         * Unlike the first three issues, this one and the next use ALL_RESOURCES_SCOPE without
         * MANIFEST, because they are reported per element while a resource file is visited.
         */
        val ISSUE_LOCALE_CONFIG_EMPTY = Issue.create(
            id = "EmptyLocaleConfig",
            briefDescription = "locales_config.xml contains no locale entries",
            explanation = """
                Your locales_config.xml file exists but contains no locale entries.
                
                Add supported locales to the file:
                ```xml
                <?xml version="1.0" encoding="utf-8"?>
                <locale-config xmlns:android="http://schemas.android.com/apk/res/android">
                    <locale android:name="en"/>
                    <locale android:name="es"/>
                </locale-config>
                ```
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DefaultLanguageDetector::class.java,
                Scope.ALL_RESOURCES_SCOPE
            )
        )

        val ISSUE_LOCALE_CONFIG_INVALID_ENTRY = Issue.create(
            id = "InvalidLocaleConfigEntry",
            briefDescription = "Invalid locale entry in locales_config.xml",
            explanation = """
                Locale entries in locales_config.xml must have an android:name attribute 
                specifying the locale code.
                
                Correct format:
                ```xml
                <locale android:name="en"/>
                <locale android:name="es"/>
                ```
            """.trimIndent(),
            category = Category.A11Y,
            priority = 5,
            severity = Severity.WARNING,
            implementation = Implementation(
                DefaultLanguageDetector::class.java,
                Scope.ALL_RESOURCES_SCOPE
            )
        )
    }

    /**
     * Shared state between the visiting pass and afterCheckRootProject. In this class,
     * visitElement and afterCheckRootProject only ever set these flags to true and these files to
     * non-null values.
     */
    private var hasLocaleConfig = false
    private var hasDefaultStringsXml = false
    private var localeConfigFile: File? = null
    private var manifestFile: File? = null

    /**
     * Only these tag names reach visitElement. Other elements in the same files are never passed
     * to it.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("application", "locale-config", "locale", "resources")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        when (element.tagName) {
            "resources" -> {
                // Matches only the base values folder. A resources root in
                // res/values-es/strings.xml or res/values/colors.xml leaves the flag false.
                if (context.file.path.endsWith("res/values/strings.xml")) {
                    hasDefaultStringsXml = true
                }
            }
            "locale-config" -> {
                // Check if this is the locales_config.xml file
                if (context.file.name.contains("locales_config")) {
                    // A non-null value tells afterCheckRootProject that the file named by
                    // localeConfig exists. The check is a name substring match, not a comparison
                    // with the attribute's value.
                    localeConfigFile = context.file
                    checkLocaleConfigStructure(context, element)
                }
            }
            "locale" -> {
                // Check if this is a locale entry in locales_config.xml
                if (context.file.name.contains("locales_config")) {
                    checkLocaleEntry(context, element)
                }
            }
            "application" -> {
                // Check for android:localeConfig in AndroidManifest.xml
                if (context.file.name == "AndroidManifest.xml") {
                    // Kept only so that the later project-level reports can point at the manifest
                    // instead of the project directory.
                    manifestFile = context.file
                    checkApplicationForLocaleConfig(context, element)
                }
            }
        }
    }

    /**
     * Decisions wait until here, after all resource and manifest files have been visited, because
     * they combine facts gathered from different files.
     */
    override fun afterCheckRootProject(context: Context) {
        super.afterCheckRootProject(context)
        val project = context.project
        
        // Check minSdkVersion from build.gradle
        val minSdk = getMinSdkVersion(project)
        
        // Also check for default strings.xml file in project
        if (!hasDefaultStringsXml) {
            // Disk fallback for when no matching resources element was visited. The path is fixed
            // to the src/main source set under the project directory.
            val defaultStringsFile = File(project.dir, "src/main/res/values/strings.xml")
            hasDefaultStringsXml = defaultStringsFile.exists()
        }
        
        // Determine if we should treat this as API 33+ or below
        // Either explicitly >= 33, or if localeConfig is present (indicating modern Android)
        val treatAsApi33Plus = minSdk >= 33 || hasLocaleConfig
        
        // Worked cases: minSdk 21 with no localeConfig and strings.xml present reports nothing.
        // minSdk 21 with localeConfig declared goes down this path. minSdk 34 with localeConfig
        // declared but no locales_config file visited reports MissingLocaleConfigFile. minSdk 34
        // with neither reports MissingLanguageConfigApi33.
        if (treatAsApi33Plus) {
            // API 33+ logic: locale config is preferred, but strings.xml works as fallback
            if (!hasLocaleConfig && !hasDefaultStringsXml) {
                // Neither configuration exists - this is the problem
                reportMissingLanguageConfiguration(context, project)
            } else if (hasLocaleConfig && localeConfigFile == null) {
                // android:localeConfig declared but file is missing
                reportMissingLocaleConfigFile(context, project)
            }
            // If hasDefaultStringsXml is true, we're good (fallback exists)
            // If hasLocaleConfig && localeConfigFile != null, we're good (proper config exists)
        } else {
            // For API < 33, strings.xml is required
            if (!hasDefaultStringsXml) {
                // Reached when minSdk is below 33 and no localeConfig was seen, including when
                // minSdk fell back to 24.
                reportMissingDefaultStrings(context, project)
            }
        }
    }

    private fun checkApplicationForLocaleConfig(context: XmlContext, element: Element) {
        // Only presence is checked. The attribute's value is not resolved to a file here.
        if (AndroidLintUtils.hasAndroidAttribute(element, "localeConfig")) {
            hasLocaleConfig = true
        }
    }

    private fun checkLocaleConfigStructure(context: XmlContext, element: Element) {
        // Check if the locale-config element has any child locale elements
        val children = element.childNodes
        // Only direct children are scanned. Text, whitespace and comment nodes are skipped by the
        // ELEMENT_NODE test, and the loop stops at the first locale element.
        var hasLocaleElements = false
        
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE && child.nodeName == "locale") {
                hasLocaleElements = true
                break
            }
        }
        
        // An empty `<locale-config/>`, or one holding only comments, is reported at the root
        // element.
        if (!hasLocaleElements) {
            context.report(
                issue = ISSUE_LOCALE_CONFIG_EMPTY,
                location = context.getElementLocation(element),
                message = "locales_config.xml file exists but contains no locale entries"
            )
        }
    }

    private fun checkLocaleEntry(context: XmlContext, element: Element) {
        // Called once for each locale element, so every entry without the name attribute gets its
        // own report.
        if (!AndroidLintUtils.hasAndroidAttribute(element, "name")) {
            context.report(
                issue = ISSUE_LOCALE_CONFIG_INVALID_ENTRY,
                location = context.getElementLocation(element),
                message = "Locale entry missing required android:name attribute"
            )
        }
    }

    /**
     * Only build.gradle, or else build.gradle.kts, in the project directory is read, and the first
     * regex match in the text wins. "minSdk 21", "minSdk = 21" and "minSdkVersion 21" match.
     */
    private fun getMinSdkVersion(project: Project): Int {
        // Try to parse build.gradle to get minSdkVersion
        val buildGradle = File(project.dir, "build.gradle").takeIf { it.exists() } ?: File(project.dir, "build.gradle.kts")
        // If neither build.gradle nor build.gradle.kts exists, this is skipped and 24 is returned.
        if (buildGradle.exists()) {
            // The text is scanned whole, so a match inside a comment or another block also counts.
            val content = buildGradle.readText()
            // The first regex cannot match "minSdkVersion 21", because "Version" is not a digit.
            // That form is found by the second regex.
            val minSdkMatch = Regex("minSdk\\s*=?\\s*(\\d+)").find(content) 
                ?: Regex("minSdkVersion\\s*[=(]?\\s*(\\d+)").find(content)
            
            minSdkMatch?.let {
                // The captured group is all digits, so toIntOrNull fails only when the number is
                // too large for Int. For "minSdk = 21" this returns 21, and "minSdkVersion(26)"
                // gives 26 through the second regex.
                return it.groupValues[1].toIntOrNull() ?: 24 // Default to 24 if parsing fails
            }
        }
        
        // Default fallback - assume it's below 33
        return 24
    }

    /**
     * Used when neither localeConfig nor a default strings.xml exists on the API 33+ path.
     */
    private fun reportMissingLanguageConfiguration(context: Context, project: Project) {
        // For API 33+, we can report on either the MANIFEST (if it exists) or the project directory
        val location = manifestFile?.let { Location.create(it) } ?: run { 
            // Used when no AndroidManifest.xml application element was visited, so manifestFile
            // stayed null.
            Location.create(project.dir) 
        }
        context.report(
            issue = ISSUE_MISSING_LANGUAGE_CONFIG_API33,
            location = location,
            message = "Missing language configuration for API 33+. Consider implementing android:localeConfig or provide res/values/strings.xml"
        )
    }

    /**
     * Location follows the same manifest-first, project-directory-second rule as
     * reportMissingLanguageConfiguration.
     */
    private fun reportMissingLocaleConfigFile(context: Context, project: Project) {
        val location = manifestFile?.let { Location.create(it) } ?: run { 
            Location.create(project.dir) 
        }
        context.report(
            issue = ISSUE_MISSING_LOCALE_CONFIG_FILE,
            location = location,
            message = "android:localeConfig is declared but locales_config.xml file is missing from res/xml/"
        )
    }

    private fun reportMissingDefaultStrings(context: Context, project: Project) {
        // Always reported on the project directory, since the missing file has no location of its
        // own.
        val location = Location.create(project.dir)
        context.report(
            issue = ISSUE_MISSING_DEFAULT_STRINGS,
            location = location,
            message = "Missing res/values/strings.xml file which should contain the primary/default language strings for accessibility"
        )
    }
}
