/*
 * Counts distinct source and XML files that lint visits and writes that number as plain text to
 * build/stark-file-counter.txt under each project directory. The UAST handler records the
 * containing file path of every visited file, class and method, and visitDocument records the
 * absolute path of every XML document. All paths go into one companion-level synchronized set, so
 * repeated visits to the same file add nothing. afterCheckEachProject writes the current set size
 * after each project, overwriting the previous value. Because this class never clears the set, a
 * later project's file holds the running total across projects.
 */
package co.brarovel.accessibility.lint

import com.android.tools.lint.client.api.UElementHandler
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Context
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Detector.UastScanner
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import org.jetbrains.uast.UAnnotated
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.w3c.dom.Document
import java.io.File
import java.util.Collections
import java.util.EnumSet

/**
 * Counts the number of unique files scanned by writing to a single persistent output file.
 * The file is overwritten each time the count is written.
 */
class FileCounterDetector : Detector(), UastScanner, XmlScanner {

    companion object {
        private const val FILE_COUNTER_FILENAME = "stark-file-counter.txt"
        /**
         * Shared by every detector instance through the companion object. The synchronized wrapper
         * lets concurrent visitors add paths without racing.
         */
        private val uniqueFiles: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
        val ISSUE_FILE_COUNTER = Issue.create(
            id = "StarkFileCounter",
            briefDescription = "File counter for metrics",
            explanation = "This is not a real issue, but tracks the number of files scanned.",
            category = Category.A11Y,
            priority = 1,
            severity = Severity.INFORMATIONAL,
            implementation = Implementation(
                FileCounterDetector::class.java,
                EnumSet.of(Scope.JAVA_FILE, Scope.RESOURCE_FILE, Scope.MANIFEST)
            )
        )
        /**
         * Resolves build under the project directory, creates it if needed, and replaces any
         * earlier content with just the decimal count, for example "42".
         */
        fun writeFileCount(context: Context) {
            val buildDir = context.project.dir.resolve("build")
            val outputFile = File(buildDir, FILE_COUNTER_FILENAME)
            
            // Create build directory if it doesn't exist
            outputFile.parentFile?.mkdirs()
            
            // Write only the count
            outputFile.writeText(uniqueFiles.size.toString())
        }
    }

    // --- UastScanner interface for Kotlin/Java ---
    override fun getApplicableUastTypes(): List<Class<out UAnnotated>> =
        listOf(UFile::class.java, UClass::class.java, UMethod::class.java)

    /**
     * Visiting files, classes and methods all lead to the same path, so a file with three classes
     * and ten methods still adds one entry.
     */
    override fun createUastHandler(context: JavaContext): UElementHandler = object : UElementHandler() {
        override fun visitFile(node: UFile) {
            recordFile(node.sourcePsi.containingFile?.virtualFile?.path)
        }
        override fun visitClass(node: UClass) {
            recordFile(node.sourcePsi?.containingFile?.virtualFile?.path)
        }
        override fun visitMethod(node: UMethod) {
            recordFile(node.sourcePsi?.containingFile?.virtualFile?.path)
        }
        // Elements whose PSI or virtual file is null are skipped rather than counted.
        private fun recordFile(path: String?) {
            if (path != null) uniqueFiles.add(path)
        }
    }

    // --- XmlScanner interface for XML ---
    override fun getApplicableElements(): Collection<String>? = null

    /**
     * Records the path once per XML document, whatever its elements.
     */
    override fun visitDocument(context: XmlContext, document: Document) {
        context.file.absolutePath?.let { uniqueFiles.add(it) }
    }

    /**
     * Runs once per project after its files are checked. With projects of 10 files and then 5 new
     * files, the second project's counter file holds 15.
     */
    override fun afterCheckEachProject(context: Context) {
        super.afterCheckEachProject(context)
        writeFileCount(context)
    }
}
