// Stand-in for the Kotlin Gradle plugin (org.jetbrains.kotlin.jvm): its compile task holds the inputs that
// the LanmerelVM plugin reads and compiles nothing itself.
package org.jetbrains.kotlin.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.ListProperty

abstract class KotlinCompile : DefaultTask() {
    abstract val sources: ConfigurableFileCollection
    abstract val libraries: ConfigurableFileCollection
    abstract val pluginOptions: ListProperty<CompilerPluginConfig>
    val compilerOptions = KotlinJvmCompilerOptions()
}

class KotlinJvmCompilerOptions {
    val freeCompilerArgs = ListProperty<String>()
}

/** One subplugin's options, as `plugin:<id>:<key>=<value>` arguments. */
class CompilerPluginConfig(val arguments: List<String>)

class KotlinJvmPlugin : Plugin<Project> {
    /**
     * Registers only compileKotlin, unlike the Kotlin JVM plugin, which also registers
     * compileTestKotlin.
     */
    override fun apply(target: Project) = registerKotlinCompile(target, "compileKotlin", "compileClasspath")
}

/** The module's src/main/kotlin, compiled against the configuration [classpathName], kotlin-stdlib by default. */
fun registerKotlinCompile(project: Project, taskName: String, classpathName: String) {
    val classpath = project.configurations.maybeCreate(classpathName)
    project.dependencies.add(classpathName, "org.jetbrains.kotlin:kotlin-stdlib:2.0.21")
    project.tasks.register(taskName, KotlinCompile::class.java) {
        sources.from(project.file("src/main/kotlin"))
        libraries.from(classpath)
    }
}
