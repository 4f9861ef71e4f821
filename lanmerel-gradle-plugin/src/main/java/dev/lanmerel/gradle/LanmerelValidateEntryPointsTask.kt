package dev.lanmerel.gradle

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import dev.lanmerel.embedded.entrypoint.LanmerelEntryPointVerifyWorker
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCodec
import dev.lanmerel.embedded.entrypoint.SchemaVersionMismatchException
import dev.lanmerel.gradle.entrypoint.AutoFallbackLintEngine
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.problems.ProblemGroup
import org.gradle.api.problems.ProblemId
import org.gradle.api.problems.Problems
import org.gradle.api.problems.Severity
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkerExecutor

/**
 * Entry-point verifier task.
 *
 * Wires two engines:
 *
 * 1. The class-loader-isolated [LanmerelEntryPointVerifyWorker]: walks the
 *    user's `sourceRoots`, extracts the `LanmerelScreen(entryPoint = "...")`
 *    call sites and serialises the resulting call-site catalog at
 *    [callSiteCatalogFile].
 *
 * 2. The auto-fallback lint engine ([AutoFallbackLintEngine]):
 *    cross-references the call-site catalog against the diagnostics
 *    produced by the embedded compile. If an auto-fallback
 *    `LanmerelScreen` call site references an entry point whose body did
 *    not compile, a [AutoFallbackLintEngine.LintAdvisory] is emitted
 *    naming the offending call site(s).
 *
 * **Advisory-only** — the task never fails the build; advisories are
 * logged, reported as Gradle problems and written to [lintReportFile].
 */
@CacheableTask
abstract class LanmerelValidateEntryPointsTask : DefaultTask() {
    /** Classpath the verifier worker runs with. */
    @get:Classpath
    abstract val embeddedCompilerClasspath: ConfigurableFileCollection

    /** Source roots scanned for `LanmerelScreen` call sites. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceRoots: ConfigurableFileCollection

    /**
     * The embedded compile's diagnostics file. Optional; when it is
     * unset or missing, no diagnostics are cross-referenced.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val embeddedDiagnosticsFile: RegularFileProperty

    /** Machine-readable call-site catalog artifact. */
    @get:OutputFile
    abstract val callSiteCatalogFile: RegularFileProperty

    /** Human-readable lint report — empty when no advisories fire. */
    @get:OutputFile
    abstract val lintReportFile: RegularFileProperty

    @get:Inject
    abstract val workerExecutor: WorkerExecutor

    @get:Inject
    abstract val problems: Problems

    @TaskAction
    fun verify() {
        val outputFile = callSiteCatalogFile.get().asFile
        // Create the output directories before the worker runs, because the worker writes the
        // catalog and the lint report may be written even on early return.
        outputFile.parentFile?.mkdirs()
        lintReportFile.get().asFile.parentFile?.mkdirs()

        // Class-loader isolation lets the verifier run with the embedded compiler classpath
        // instead of the plugin's own classpath.
        val queue =
            workerExecutor.classLoaderIsolation {
                classpath.from(embeddedCompilerClasspath)
            }
        queue.submit(LanmerelEntryPointVerifyWorker::class.java) { val params = this; with(this@LanmerelValidateEntryPointsTask) {
            params.sourceRoots.from(sourceRoots)
            params.catalogOutput.set(outputFile)
        } }
        // Block until the worker finishes, because the catalog is read back from disk right after
        // this and must be complete.
        queue.await()

        // Read the catalog back and cross-reference it against
        // embedded-compiler diagnostics. Degrade gracefully on
        // cross-version skew.
        val catalog =
            try {
                // A catalog written by an embedded compiler whose schema version differs from this
                // plugin's throws here instead of being misread.
                LanmerelScreenCallSiteCodec
                    .readFrom(outputFile)
            } catch (mismatch: SchemaVersionMismatchException) {
                logger.warn(
                    "LanmerelVM entry-point verifier: call-site catalog at " +
                        "${outputFile.absolutePath} is schema version " +
                        "${mismatch.actual} but this Gradle plugin expects " +
                        "${mismatch.expected}. Align the " +
                        ":lanmerel-embedded-compiler and :lanmerel-gradle-plugin " +
                        "artifact versions via the lanmerel-bom. Skipping the " +
                        "auto-fallback lint for this build.",
                )
                // An empty report is still written on the skip path, because the task declares the
                // file as an output and the report is empty when no advisories fire.
                lintReportFile.get().asFile.writeText("")
                return
            }
        // An unset property and a missing file are treated alike, giving an empty diagnostic list
        // and therefore no advisories.
        val diagnosticsFile = embeddedDiagnosticsFile.orNull?.asFile
        val diagnostics =
            if (diagnosticsFile != null && diagnosticsFile.exists()) {
                EmbeddedDiagnosticCodec
                    .readFrom(diagnosticsFile)
            } else {
                emptyList()
            }
        val advisories =
            AutoFallbackLintEngine.crossReference(
                diagnostics = diagnostics,
                catalog = catalog,
            )
        // Log each advisory and publish it as a Gradle problem with its
        // source location. The build stays green either way.
        publishAdvisories(advisories)
        // Advisories are separated by a blank line; with no advisories the report becomes an empty
        // string, not a missing file.
        lintReportFile.get().asFile.writeText(advisories.joinToString("\n\n") { it.renderMessage() })
    }

    /**
     * Advisory-only: every advisory is logged and reported at WARNING severity, and nothing here
     * throws to fail the build.
     */
    private fun publishAdvisories(advisories: List<AutoFallbackLintEngine.LintAdvisory>) {
        if (advisories.isEmpty()) return
        val reporter = problems.reporter
        for (advisory in advisories) {
            val message = advisory.renderMessage()
            logger.warn(message)
            // Every advisory uses the same problem id within one group, so they are grouped
            // together in Gradle's problem reporting.
            val id =
                ProblemId.create(
                    "auto-fallback-contract-violation",
                    "Auto-fallback LanmerelScreen overload contract violation",
                    PROBLEM_GROUP,
                )
            reporter.report(id) { val spec = this
                spec.severity(Severity.WARNING)
                spec.details(message)
                val path = advisory.diagnostic.path
                val line = advisory.diagnostic.line
                // A line location is attached only when the line is positive, and the column is
                // clamped to at least 1. Otherwise only the file is used when a path exists, and
                // with no path the problem has no location.
                if (path != null && line > 0) {
                    spec.lineInFileLocation(path, line, advisory.diagnostic.column.coerceAtLeast(1))
                } else if (path != null) {
                    spec.fileLocation(path)
                }
            }
        }
    }

    /**
     * The group is created once and shared by every problem id this task reports.
     */
    private companion object {
        val PROBLEM_GROUP: ProblemGroup =
            ProblemGroup.create(
                "lanmerel-entry-point-verifier",
                "LanmerelVM Entry-Point Verifier",
            )
    }
}
