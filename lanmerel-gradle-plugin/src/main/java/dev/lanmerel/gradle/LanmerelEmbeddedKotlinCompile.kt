/*
 * Drives one embedded Kotlin compile and turns its results into Gradle output. The task builds a
 * class-loader-isolated work queue from the compiler classpath and copies its own properties into
 * the worker parameters. It then blocks until the worker finishes. The worker records diagnostics
 * in `diagnosticsFile`. The task reads that file back, logs each entry and reports it to Problems,
 * and does this before it rethrows any failure so errors are visible even when the compile fails.
 * A failure is always turned into a `GradleException`, and the message includes the exit code and
 * error count when a `LanmerelEmbeddedCompileException` is found in the cause chain.
 */
package dev.lanmerel.gradle

import dev.lanmerel.embedded.LanmerelEmbeddedCompileException
import dev.lanmerel.embedded.LanmerelEmbeddedCompileParameters
import dev.lanmerel.embedded.LanmerelEmbeddedCompileWorker
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.problems.ProblemGroup
import org.gradle.api.problems.ProblemId
import org.gradle.api.problems.Problems
import org.gradle.api.problems.Severity
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.SkipWhenEmpty
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkerExecutor

/**
 * Compiles Lanmerel-annotated sources via the embedded Kotlin compiler.
 *
 * The compile itself runs in a class-loader-isolated worker via
 * [LanmerelEmbeddedCompileWorker]. This task only wires inputs / outputs and republishes
 * any structured diagnostics the worker emitted through Gradle's reporting channels
 * (`Problems` + `logger`).
 */
@CacheableTask
abstract class LanmerelEmbeddedKotlinCompile : DefaultTask() {

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:SkipWhenEmpty
    abstract val sourceRoots: ConfigurableFileCollection

    @get:Classpath
    abstract val compileClasspath: ConfigurableFileCollection

    /**
     * Used only to build the worker's isolated class loader and not passed on as compile input, so
     * the compiler's classes stay apart from the build's own.
     */
    @get:Classpath
    abstract val embeddedCompilerClasspath: ConfigurableFileCollection

    @get:Classpath
    abstract val pluginClasspath: ConfigurableFileCollection

    @get:Input
    abstract val pluginOptions: MapProperty<String, String>

    /**
     * Only file contents affect up-to-date checks and the build cache, because
     * `PathSensitivity.NONE` ignores where the files live.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val adapterCatalog: ConfigurableFileCollection

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputDirectory
    abstract val bundleStagingDir: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val moduleName: Property<String>

    @get:Input
    @get:Optional
    abstract val kotlinLanguageVersion: Property<String>

    @get:Input
    @get:Optional
    abstract val kotlinApiVersion: Property<String>

    @get:Input
    @get:Optional
    abstract val jvmTarget: Property<String>

    @get:Input
    abstract val extraCompilerArgs: ListProperty<String>

    /**
     * The worker writes this file and `publishDiagnostics` reads it back after the work queue has
     * finished.
     */
    @get:OutputFile
    abstract val diagnosticsFile: RegularFileProperty

    @get:Inject
    abstract val workerExecutor: WorkerExecutor

    @get:Inject
    abstract val problems: Problems

    @TaskAction
    fun compile() {
        val diagnosticsOutput = diagnosticsFile.get().asFile
        // The parent is created here because the worker writes into this path and may not create
        // the folder itself.
        diagnosticsOutput.parentFile?.mkdirs()

        val workQueue = workerExecutor.classLoaderIsolation {
            classpath.from(embeddedCompilerClasspath)
        }
        // `params` holds the worker parameters, and `with` makes the task the innermost receiver,
        // so bare names like `sourceRoots` refer to the task's properties while `params.` names
        // the worker's.
        workQueue.submit(LanmerelEmbeddedCompileWorker::class.java) { val params = this; with(this@LanmerelEmbeddedKotlinCompile) {
            params.sourceRoots.from(sourceRoots)
            params.classpath.from(compileClasspath)
            params.pluginClasspath.from(pluginClasspath)
            params.pluginOptions.set(pluginOptions)
            params.outputDir.set(outputDir)
            params.diagnosticsOutput.set(diagnosticsOutput)
            // Optional values are copied only when present, so an unset task property leaves the
            // matching worker property unset as well.
            moduleName.orNull?.let { params.moduleName.set(it) }
            kotlinLanguageVersion.orNull?.let { params.languageVersion.set(it) }
            kotlinApiVersion.orNull?.let { params.apiVersion.set(it) }
            jvmTarget.orNull?.let { params.jvmTarget.set(it) }
            params.freeCompilerArgs.set(extraCompilerArgs)
        } }

        // Always wait for the worker; publish diagnostics regardless of compile success.
        val cause = try {
            workQueue.await()
            null
        } catch (t: Throwable) {
            t
        }

        publishDiagnostics(diagnosticsOutput)

        if (cause != null) {
            // For example, a compile exception with exit 1 and 3 errors found in the chain gives
            // "(exit=1, errors=3)". Otherwise the cause's message is used, or its simple class
            // name if the message is null.
            val compileException = unwrapToCompileException(cause)
            val message = if (compileException != null) {
                "LanmerelVM embedded compile failed " +
                    "(exit=${compileException.exitCode}, errors=${compileException.errorCount})."
            } else {
                "LanmerelVM embedded compile failed: ${cause.message ?: cause.javaClass.simpleName}"
            }
            // The original throwable is kept as the cause, so the full worker stack trace stays
            // available.
            throw GradleException(message, cause)
        }
    }

    /**
     * Every entry goes to the task logger, but only entries with a Gradle severity also become
     * Problems reports.
     */
    private fun publishDiagnostics(file: File) {
        val diagnostics = EmbeddedDiagnosticCodec.readFrom(file)
        if (diagnostics.isEmpty()) return

        val reporter = problems.reporter
        diagnostics.forEach { diagnostic ->
            logToTask(diagnostic)
            // LOGGING diagnostics have no Gradle severity, so they are only logged and are skipped
            // for Problems.
            val severity = toGradleSeverity(diagnostic.severity) ?: return@forEach
            // The id name comes from the lowercased severity, such as `error` or `strong_warning`,
            // so all diagnostics of one severity share one id within `PROBLEM_GROUP`.
            val problemId = ProblemId.create(
                diagnostic.severity.name.lowercase(),
                "LanmerelVM embedded compile diagnostic",
                PROBLEM_GROUP,
            )
            reporter.report(problemId) { val spec = this
                spec.severity(severity)
                spec.details(diagnostic.message)
                val path = diagnostic.path
                if (path != null) {
                    // A line of 0 or less means no usable line, so only the file is attached. The
                    // column is raised to at least 1, for example 0 becomes 1.
                    if (diagnostic.line > 0) {
                        spec.lineInFileLocation(path, diagnostic.line, diagnostic.column.coerceAtLeast(1))
                    } else {
                        spec.fileLocation(path)
                    }
                }
            }
        }
    }

    private fun logToTask(diagnostic: EmbeddedDiagnostic) {
        // This gives, for example, "Foo.kt:12:5: message", or "Foo.kt: message" without a line.
        // Unlike the Problems location, the column is printed as is, without being clamped.
        val prefix = diagnostic.path?.let { path ->
            if (diagnostic.line > 0) {
                "$path:${diagnostic.line}:${diagnostic.column}: "
            } else {
                "$path: "
            }
        }.orEmpty()
        val message = "$prefix${diagnostic.message}"
        when (diagnostic.severity) {
            EmbeddedDiagnostic.Severity.ERROR -> logger.error(message)
            EmbeddedDiagnostic.Severity.STRONG_WARNING,
            EmbeddedDiagnostic.Severity.WARNING -> logger.warn(message)
            EmbeddedDiagnostic.Severity.INFO,
            EmbeddedDiagnostic.Severity.OUTPUT -> logger.lifecycle(message)
            EmbeddedDiagnostic.Severity.LOGGING -> logger.info(message)
        }
    }

    /**
     * INFO and OUTPUT are reported as ADVICE, and null tells `publishDiagnostics` not to report
     * the entry.
     */
    private fun toGradleSeverity(severity: EmbeddedDiagnostic.Severity): Severity? = when (severity) {
        EmbeddedDiagnostic.Severity.ERROR -> Severity.ERROR
        EmbeddedDiagnostic.Severity.STRONG_WARNING,
        EmbeddedDiagnostic.Severity.WARNING -> Severity.WARNING
        EmbeddedDiagnostic.Severity.INFO,
        EmbeddedDiagnostic.Severity.OUTPUT -> Severity.ADVICE
        EmbeddedDiagnostic.Severity.LOGGING -> null
    }

    /**
     * Walks the cause chain for up to `MAX_CAUSE_DEPTH` levels, so cyclic or very deep chains
     * still end. For example, a compile exception wrapped once by the worker framework is found at
     * depth 1.
     */
    private fun unwrapToCompileException(throwable: Throwable): LanmerelEmbeddedCompileException? {
        var current: Throwable? = throwable
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            if (current is LanmerelEmbeddedCompileException) return current
            current = current.cause
            depth++
        }
        return null
    }

    private companion object {
        const val MAX_CAUSE_DEPTH = 16

        val PROBLEM_GROUP: ProblemGroup = ProblemGroup.create(
            "lanmerel-embedded-compile",
            "LanmerelVM Embedded Compile",
        )
    }
}
