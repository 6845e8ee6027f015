/*
 * Shared helpers for the lint tests. layout() wraps the given lines in a root that declares the
 * android, app and tools namespaces, so fixtures may use any of them. lint() picks or creates the
 * project folder, and runLint() writes every file into it. runLint() then runs lint with an XML
 * report and turns each reported issue into a sortable id, relative path and line. The rules jar
 * and the SDK jar are taken from the system properties lint.rulesJar and android.all.jar, which
 * must be set before lint() is called.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.Main
import org.w3c.dom.Element
import java.io.File
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Used by both layout() and the manifest, so every fixture declares the same android namespace.
 */
const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
/**
 * A minimal manifest so lint treats the folder as an Android project.
 */
private const val MANIFEST = """<manifest xmlns:android="$ANDROID_NS" package="com.example"><application/></manifest>"""

/** A layout whose root is a LinearLayout; the given lines start on line 2. */
fun layout(vararg lines: String) =
    "<LinearLayout xmlns:android=\"$ANDROID_NS\" xmlns:app=\"http://schemas.android.com/apk/res-auto\" " +
        "xmlns:tools=\"http://schemas.android.com/tools\">\n" +
        lines.joinToString("\n") + "\n</LinearLayout>"

/**
 * Writes the files into a new project folder (with a manifest unless one is given) and runs
 * Android Lint's own driver on it, loading the checks from the packaged rules jar and with
 * android-all as the SDK. Returns what lint reports, as "Id path:line", sorted by id, path and
 * line. extraArgs, when given, name the project instead of the folder (e.g. --project). A given
 * projectDir is kept.
 */
fun lint(
    checkIds: String,
    vararg files: Pair<String, String>,
    extraArgs: List<String> = emptyList(),
    projectDir: File? = null,
): List<String> {
    val dir = projectDir ?: Files.createTempDirectory("lint-project").toFile()
    try {
        // The default manifest is written first, so a caller's AndroidManifest.xml later in the
        // list overwrites it.
        return runLint(dir, checkIds, listOf("AndroidManifest.xml" to MANIFEST) + files, extraArgs)
    } finally {
        // Only a folder created here is deleted; a caller's projectDir is left for inspection.
        if (projectDir == null) dir.deleteRecursively()
    }
}

private fun runLint(dir: File, checkIds: String, files: List<Pair<String, String>>, extraArgs: List<String>): List<String> {
    // Each text is trimIndent-ed, and missing parent folders such as res/layout are created before
    // writing.
    files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
    val report = File(dir, "build/lint-report.xml").apply { parentFile.mkdirs() }
    // --check limits lint to the given ids, and --fullpath makes report paths absolute so
    // relativeTo(dir) below works.
    val args = listOf("--lint-rule-jars", System.getProperty("lint.rulesJar"),
        "--libraries", System.getProperty("android.all.jar"),
        "--check", checkIds, "--quiet", "--fullpath", "--xml", report.path) + extraArgs.ifEmpty { listOf(dir.path) }
    // The return value is not used; findings are read only from the XML report.
    Main().run(args.toTypedArray())
    val issues = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report).getElementsByTagName("issue")
    // lint reports issues such as LintError too, so only the compiled-classes note is filtered
    // out.
    return (0 until issues.length).map { issues.item(it) as Element }
        // Lint's own note that the sources were never compiled; these checks need no class files.
        .filterNot { it.getAttribute("id") == "LintError" && it.getAttribute("message").startsWith("No `.class` files") }
        .map { issue ->
            val location = issue.getElementsByTagName("location").item(0) as Element
            // A location that is the project folder itself becomes an empty relative path, shown
            // as ".".
            val path = File(location.getAttribute("file")).relativeTo(dir).path.ifEmpty { "." }
            // An issue without a line number gives null, which sorts before numbered lines and is
            // printed without the ":line" suffix.
            Triple(issue.getAttribute("id"), path, location.getAttribute("line").toIntOrNull())
        }.sortedWith(compareBy({ it.first }, { it.second }, { it.third }))
        .map { (id, path, line) -> "$id $path" + if (line == null) "" else ":$line" }
}
