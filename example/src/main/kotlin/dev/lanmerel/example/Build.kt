/*
 * Builds one module from the command line. It applies the Android, KSP and LanmerelVM plugins,
 * sets up the lanmerel extension, the adapter catalog and the release compile, then evaluates and
 * runs the named tasks. A GradleException ends the process with status 1.
 */
package dev.lanmerel.example

import dev.lanmerel.gradle.LanmerelExtension
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/** The build script of one consumer module, run on the Gradle stand-in: `<module dir> <task>... [--info]`. */
fun main(args: Array<String>) {
    Logger.isInfoEnabled = "--info" in args
    val project = Project(File(args[0]))
    project.plugins.apply("com.android.application")
    project.plugins.apply("com.google.devtools.ksp")
    // This plugin must be applied before the extension lookup below, whose cast fails if nothing
    // named lanmerel was registered.
    project.plugins.apply("dev.lanmerel.vm")

    (project.extensions.findByName("lanmerel") as LanmerelExtension).apply {
        capabilityRegistryFile.set(project.file("capabilities.json"))
        signingKeyFile.set(project.file("signing.key"))
        exportFromAppModule.set(true)
    }
    project.dependencies.add("lanmerelAdapterCatalog", project.files("adapter-catalog.bin"))
    project.tasks.named("compileReleaseKotlin", KotlinCompile::class.java).configure {
        compilerOptions.freeCompilerArgs.addAll("-P", "plugin:androidx.compose.compiler.plugins.kotlin:skipIrLoweringIfRuntimeNotFound=true")
    }

    try {
        project.evaluate()
        // Every argument after the module directory, except --info, is a task name.
        project.execute(*args.drop(1).filter { it != "--info" }.toTypedArray())
        println("BUILD SUCCESSFUL")
    } catch (e: GradleException) {
        println("BUILD FAILED: ${e.message}")
        exitProcess(1)
    }
}
