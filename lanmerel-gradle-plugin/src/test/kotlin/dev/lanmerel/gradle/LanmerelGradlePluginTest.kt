/*
 * Exercises the LanmerelVM Gradle plugin on a small module built fresh in a temporary directory.
 * Each test applies plugins through project and configures the lanmerel extension or the Kotlin
 * compile tasks. It then calls evaluate, so the afterEvaluate actions run, and only after that
 * inspects tasks, configurations and extensions, or executes tasks and checks files under the
 * module. output captures System.out, so log lines such as warnings and compiler messages can be
 * asserted.
 */
package dev.lanmerel.gradle

import com.google.devtools.ksp.gradle.KspExtension
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnosticCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.tasks.CompilerPluginConfig
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LanmerelGradlePluginTest {
    @TempDir
    lateinit var dir: File

    /** A module "app" whose screen Home has [homeBody], called through the auto-fallback overload. */
    private fun project(vararg pluginIds: String, homeBody: String = "println(1)"): Project {
        val app = File(dir, "app")
        File(app, "src/main/kotlin/Screens.kt").apply { parentFile.mkdirs() }.writeText(
            """
            annotation class LanmerelComposable
            fun LanmerelScreen(entryPoint: String) {}
            @LanmerelComposable fun Home() { $homeBody }
            fun App() { LanmerelScreen(entryPoint = "Home") }
            """.trimIndent(),
        )
        File(app, "capabilities.json").writeText("{}")
        File(app, "signing.key").writeText("key")
        // Every project lives in the same app directory, and plugins are applied in the order
        // given. Configuration and evaluate are left to each test.
        return Project(app).apply { pluginIds.forEach(plugins::apply) }
    }

    private fun Project.lanmerel(configure: LanmerelExtension.() -> Unit) =
        (extensions.findByName("lanmerel") as LanmerelExtension).configure()

    private fun Project.kotlinCompile(name: String) = tasks.findByName(name) as KotlinCompile

    /**
     * Passes the Compose compiler option named here so the screens compile without the Compose
     * runtime on the classpath.
     */
    private fun Project.skipComposeRuntimeCheck(kotlinCompileName: String) =
        kotlinCompile(kotlinCompileName).compilerOptions.freeCompilerArgs
            .addAll("-P", "plugin:androidx.compose.compiler.plugins.kotlin:skipIrLoweringIfRuntimeNotFound=true")

    /**
     * Calling get computes the map at that moment. Any log line written while it is computed can
     * therefore be captured by output.
     */
    private fun Project.pluginOptions() = (tasks.findByName("lanmerelEmbeddedBundle") as LanmerelEmbeddedKotlinCompile).pluginOptions.get()

    /**
     * System.out is restored in finally, so a failing assertion inside block does not leave later
     * tests printing into the buffer.
     */
    private fun output(block: () -> Unit): String {
        val buffer = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(buffer, true))
        try {
            block()
        } finally {
            System.setOut(stdout)
        }
        return buffer.toString()
    }

    @Test
    fun `lanmerelExportCapabilities writes the skeleton registry once and keeps an existing one`() {
        val project = project("dev.lanmerel.vm")
        project.evaluate()
        val registry = File(project.projectDir, "build/lanmerel/capabilities.json")

        project.execute("lanmerelExportCapabilities")
        assertTrue(registry.readText().contains("\"capabilities\": []"))
        // Replacing the skeleton with a one-capability registry lets the second run show that an
        // existing file is not rewritten.
        registry.writeText("{\"version\": 1, \"capabilities\": [\"camera\"]}")
        project.execute("lanmerelExportCapabilities")

        assertEquals("{\"version\": 1, \"capabilities\": [\"camera\"]}", registry.readText())
    }

    @Test
    fun `lanmerelBundle compiles a JVM module into a signed bundle in build lanmerel-bundles`() {
        val project = project("org.jetbrains.kotlin.jvm", "dev.lanmerel.vm")
        project.lanmerel {
            capabilityRegistryFile.set(project.file("capabilities.json"))
            signingKeyFile.set(project.file("signing.key"))
        }
        // A JVM module compiles with compileKotlin; the Android modules below use
        // compileReleaseKotlin.
        project.skipComposeRuntimeCheck("compileKotlin")
        project.evaluate()

        project.execute("lanmerelBundle")

        // The bundle is named after the module directory, app, with the ktx extension.
        val bundle = File(project.projectDir, "build/lanmerel-bundles/app.ktx").readText()
        assertTrue(bundle.startsWith("bundleId: app\n"))
        assertTrue(bundle.contains("entry: Home\n"))
        assertTrue(bundle.contains("signature: HmacSHA256 "))
    }

    @Test
    fun `a failing compile fails the build, keeps its diagnostics and the validator names the auto-fallback call`() {
        val project = project("com.android.application", "dev.lanmerel.vm", homeBody = "val broken: String = 42")
        project.lanmerel {
            capabilityRegistryFile.set(project.file("capabilities.json"))
            exportFromAppModule.set(true)
        }
        project.skipComposeRuntimeCheck("compileReleaseKotlin")
        project.evaluate()

        val log = output {
            // exit=1 is the compiler's exit code and errors=1 the count of ERROR diagnostics.
            val failure = assertThrows<GradleException> { project.execute("lanmerelBundle") }
            assertTrue(failure.message!!.endsWith("LanmerelVM embedded compile failed (exit=1, errors=1)."))
        }

        val source = File(project.projectDir, "src/main/kotlin/Screens.kt").absolutePath
        // The diagnostics file is still there after the failure, because the worker writes it
        // before throwing.
        val errors = EmbeddedDiagnosticCodec.readFrom(File(project.projectDir, "build/tmp/lanmerel_embedded_diagnostics.json"))
            .filter { it.severity == EmbeddedDiagnostic.Severity.ERROR }
        assertEquals(listOf(source to 3), errors.map { it.path to it.line })
        assertTrue(log.contains("$source:3:55: ${errors.single().message}"))
        assertTrue(log.contains("Problem [lanmerel-embedded-compile:error] ERROR: $source:3:55"))
        val report = File(project.projectDir, "build/reports/lanmerel/entry-point-advisories.txt").readText()
        assertTrue(report.contains("entry point 'Home'") && report.contains("    - $source:4:13"))
        // The advisory is a warning only; the build failure itself comes from the compile.
        assertTrue(log.contains("Problem [lanmerel-entry-point-verifier:auto-fallback-contract-violation] WARNING"))
    }

    @Test
    fun `free compiler args and KGP subplugin options reach the embedded compile without lanmerel options`() {
        val project = project("org.jetbrains.kotlin.jvm", "dev.lanmerel.vm")
        project.kotlinCompile("compileKotlin").apply {
            compilerOptions.freeCompilerArgs.addAll("-Xfoo", "-P", "plugin:dev.lanmerel.compiler:bundleId=other")
            // The lanmerel-owned entries must be dropped from both sources: the bundleId pair in
            // the free args and the debugMode subplugin option.
            pluginOptions.set(listOf(CompilerPluginConfig(listOf("plugin:org.example:key=value", "plugin:dev.lanmerel.compiler:debugMode=true"))))
        }
        project.evaluate()

        val embedded = project.tasks.findByName("lanmerelEmbeddedBundle") as LanmerelEmbeddedKotlinCompile

        // The KGP subplugin option comes back as a -P pair after the free args, and the lanmerel
        // pairs are gone.
        assertEquals(listOf("-Xfoo", "-P", "plugin:org.example:key=value"), embedded.extraCompilerArgs.get())
    }

    @Test
    fun `app-module export makes asset merge and lint wait for lanmerelBundle, and only then`() {
        val exporting = project("com.android.application", "dev.lanmerel.vm")
        exporting.lanmerel {
            capabilityRegistryFile.set(exporting.file("capabilities.json"))
            exportFromAppModule.set(true)
        }
        exporting.skipComposeRuntimeCheck("compileReleaseKotlin")
        exporting.evaluate()

        // mergeReleaseAssets is the only task run here, yet the bundle shows up in the merged
        // assets, so exporting must pull lanmerelBundle in.
        exporting.execute("mergeReleaseAssets")

        assertTrue(File(exporting.projectDir, "build/intermediates/assets/release/lanmerel/app.ktx").isFile)
        assertTrue(exporting.tasks.findByName("lintRelease")!!.dependsOn.contains("lanmerelBundle"))

        // MergeAssets copies src/main/assets. Both that folder and build are removed so the second
        // project, in the same directory, starts without the first one's output.
        File(exporting.projectDir, "src/main/assets").deleteRecursively()
        File(exporting.projectDir, "build").deleteRecursively()
        val plain = project("com.android.application", "dev.lanmerel.vm")
        plain.lanmerel { capabilityRegistryFile.set(plain.file("capabilities.json")) }
        plain.evaluate()

        plain.execute("mergeReleaseAssets", "lintRelease")

        // Without exportFromAppModule, neither task triggers the embedded compile, so its output
        // directory never appears.
        assertFalse(File(plain.projectDir, "build/tmp/lanmerel_embedded_output").exists())
        // With no outputDir set, the extension defaults to build/lanmerel-bundles.
        plain.lanmerel { assertEquals(File(plain.projectDir, "build/lanmerel-bundles"), outputDir.get().asFile) }
    }

    @Test
    fun `KSP gets the validator, the codegen and the registry and declared adapter catalog paths`() {
        val project = project("com.android.application", "com.google.devtools.ksp", "dev.lanmerel.vm")
        project.lanmerel { capabilityRegistryFile.set(project.file("capabilities.json")) }
        // An empty file is enough, since only its absolute path is checked downstream.
        val catalog = project.file("adapter-catalog.bin").apply { writeText("") }
        project.dependencies.add("lanmerelAdapterCatalog", project.files("adapter-catalog.bin"))
        project.evaluate()

        assertEquals(
            listOf("dev.lanmerel.vm:lanmerel-ksp-validator:0.4.21-alpha", "dev.lanmerel.vm:lanmerel-ksp-entrypoint-codegen:0.4.21-alpha"),
            project.configurations.getByName("ksp").dependencies.map { it.notation },
        )
        assertEquals(
            mapOf(
                "lanmerel.capabilityRegistryPath" to project.file("capabilities.json").absolutePath,
                "lanmerel.composeAdapterCatalogPath" to catalog.absolutePath,
            ),
            (project.extensions.findByName("ksp") as KspExtension).arguments,
        )
        // The declared catalog path also reaches the compiler plugin options of the embedded
        // compile.
        assertEquals(catalog.absolutePath, project.pluginOptions()["composeAdapterCatalogPath"])
    }

    @Test
    fun `without a declared adapter catalog the published one is asked for, and its absence only warns`() {
        val project = project("com.android.application", "dev.lanmerel.vm")
        project.lanmerel { capabilityRegistryFile.set(project.file("capabilities.json")) }
        project.evaluate()

        // The published catalog cannot be resolved in this test. Reading the options logs a
        // warning and leaves composeAdapterCatalogPath out instead of failing.
        val log = output { assertFalse("composeAdapterCatalogPath" in project.pluginOptions()) }

        // The map notation asks for a bin-classified artifact with bin extension, not a jar.
        assertEquals(
            listOf(
                mapOf(
                    "group" to "dev.lanmerel.vm", "name" to "lanmerel-adapter-catalog", "version" to "0.4.21-alpha",
                    "classifier" to "bin", "ext" to "bin",
                ),
            ),
            project.configurations.getByName("lanmerelAdapterCatalog").dependencies.map { it.notation },
        )
        assertTrue(log.contains("LanmerelVM: could not resolve 'lanmerelAdapterCatalog' configuration"))
    }
}
