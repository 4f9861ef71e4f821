/*
 * Runs one in-process Kotlin/JVM compile as a Gradle worker action and keeps its messages. execute
 * turns the parameters into a kotlinc command line through compilerArgs and passes it to
 * K2JVMCompiler. A MessageCollector converts each reported message into an EmbeddedDiagnostic. The
 * whole list is written through EmbeddedDiagnosticCodec, and only after that does a non-OK exit
 * code become a LanmerelEmbeddedCompileException.
 */
package dev.lanmerel.embedded

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import java.io.File
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.workers.WorkAction
import org.gradle.workers.WorkParameters
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSourceLocation
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlin.config.Services

/**
 * outputDir and diagnosticsOutput must be set, because the worker calls get on them. moduleName,
 * languageVersion, apiVersion and jvmTarget may be absent, and each adds its flag only when
 * present.
 */
interface LanmerelEmbeddedCompileParameters : WorkParameters {
    val sourceRoots: ConfigurableFileCollection
    val classpath: ConfigurableFileCollection
    val pluginClasspath: ConfigurableFileCollection
    val pluginOptions: MapProperty<String, String>
    val outputDir: DirectoryProperty
    val diagnosticsOutput: RegularFileProperty
    val moduleName: Property<String>
    val languageVersion: Property<String>
    val apiVersion: Property<String>
    val jvmTarget: Property<String>
    val freeCompilerArgs: ListProperty<String>
}

/** Thrown when the embedded compile does not succeed. */
class LanmerelEmbeddedCompileException(val exitCode: Int, val errorCount: Int) :
    RuntimeException("Kotlin compile ended with exit code $exitCode and $errorCount error(s)")

/**
 * Compiles the Kotlin files under the source roots with K2JVMCompiler and the lanmerel compiler plugin, and
 * writes every compiler message to the diagnostics file.
 */
abstract class LanmerelEmbeddedCompileWorker : WorkAction<LanmerelEmbeddedCompileParameters> {
    override fun execute() {
        val diagnostics = mutableListOf<EmbeddedDiagnostic>()
        // hasErrors is answered from the same list that report fills, so clear also resets it.
        val collector = object : MessageCollector {
            override fun clear() = diagnostics.clear()

            override fun hasErrors() = diagnostics.any { it.severity == EmbeddedDiagnostic.Severity.ERROR }

            override fun report(severity: CompilerMessageSeverity, message: String, location: CompilerMessageSourceLocation?) {
                // Severity has no EXCEPTION constant, so such reports are stored as ERROR and
                // every other severity is matched by name. A message without a location gets a
                // null path and line and column 0.
                val level = if (severity == CompilerMessageSeverity.EXCEPTION) "ERROR" else severity.name
                diagnostics += EmbeddedDiagnostic(
                    EmbeddedDiagnostic.Severity.valueOf(level), message, location?.path, location?.line ?: 0, location?.column ?: 0,
                )
            }
        }
        val compiler = K2JVMCompiler()
        val arguments = compiler.createArguments()
        compiler.parseArguments(compilerArgs().toTypedArray(), arguments)
        val exitCode = compiler.exec(collector, Services.EMPTY, arguments)
        // The file is written before the exit code is checked, so a failed compile still leaves
        // its messages for the build to read.
        EmbeddedDiagnosticCodec.writeTo(parameters.diagnosticsOutput.get().asFile, diagnostics)
        if (exitCode != ExitCode.OK) {
            throw LanmerelEmbeddedCompileException(exitCode.code, diagnostics.count { it.severity == EmbeddedDiagnostic.Severity.ERROR })
        }
    }

    /**
     * Source files come first as absolute paths, then the fixed and optional flags, then one
     * -Xplugin per plugin classpath file. Each plugin option becomes a pair; for example,
     * bundleId=app gives "-P", "plugin:dev.lanmerel.compiler:bundleId=app". freeCompilerArgs
     * always come last.
     */
    private fun compilerArgs(): List<String> = with(parameters) {
        buildList {
            sourceRoots.asFileTree.files.filter { it.extension == "kt" }.forEach { add(it.absolutePath) }
            // With -no-stdlib the compiler adds no standard library of its own, so the Kotlin
            // stdlib reaches the compile only if classpath holds it.
            add("-no-stdlib")
            add("-classpath")
            add(classpath.files.joinToString(File.pathSeparator))
            add("-d")
            add(outputDir.get().asFile.absolutePath)
            moduleName.orNull?.let { addAll(listOf("-module-name", it)) }
            languageVersion.orNull?.let { addAll(listOf("-language-version", it)) }
            apiVersion.orNull?.let { addAll(listOf("-api-version", it)) }
            jvmTarget.orNull?.let { addAll(listOf("-jvm-target", it)) }
            pluginClasspath.files.forEach { add("-Xplugin=${it.absolutePath}") }
            pluginOptions.get().forEach { (key, value) -> addAll(listOf("-P", "plugin:dev.lanmerel.compiler:$key=$value")) }
            addAll(freeCompilerArgs.get())
        }
    }
}
