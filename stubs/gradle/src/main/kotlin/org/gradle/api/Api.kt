// Stand-in for Gradle's core API: only what the LanmerelVM plugin, its tasks and the example call.
package org.gradle.api

import java.io.File
import java.util.concurrent.Callable
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.artifacts.DependencyHandler
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.ProjectLayout
import org.gradle.api.logging.Logger
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.PluginContainer
import org.gradle.api.provider.DefaultProvider
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer

/** A lambda given for a type with this annotation takes its argument as receiver, as in Gradle's Kotlin DSL. */
annotation class HasImplicitReceiver

@HasImplicitReceiver
fun interface Action<T> {
    fun execute(t: T)
}

fun interface Transformer<R, T> {
    fun transform(t: T): R
}

fun interface Spec<T> {
    fun isSatisfiedBy(element: T): Boolean
}

fun interface Plugin<T> {
    fun apply(target: T)
}

open class GradleException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

open class DefaultTask {
    lateinit var name: String
    lateinit var project: Project
    val path: String get() = ":$name"
    var group: String? = null
    var description: String? = null
    val logger: Logger get() = Logger
    val dependsOn = mutableListOf<Any>()
    internal val runsAfter = mutableListOf<Any>()
    internal val finalizers = mutableListOf<Any>()

    fun dependsOn(vararg paths: Any) = apply { dependsOn.addAll(paths) }
    fun mustRunAfter(vararg paths: Any) = apply { runsAfter.addAll(paths) }
    fun finalizedBy(vararg paths: Any) = apply { finalizers.addAll(paths) }
}

/** One project for one directory; the caller is its build script and then calls [evaluate] and [execute]. */
class Project(dir: File) {
    val projectDir: File = dir.absoluteFile
    val name: String = projectDir.name
    /**
     * Always this project, while in Gradle a subproject's root project is a different project.
     */
    val rootProject: Project get() = this
    val logger = Logger
    val layout = ProjectLayout(projectDir)
    val configurations = ConfigurationContainer()
    val dependencies = DependencyHandler(this)
    val extensions = ExtensionContainer()
    val plugins = PluginContainer(this)
    val tasks = TaskContainer(this)
    private val afterEvaluateActions = mutableListOf<Action<Project>>()

    /** Multi-project builds are not stood in for: no other project is ever found. */
    fun findProject(path: String): Project? = null

    fun evaluationDependsOn(path: String): Project =
        findProject(path) ?: throw GradleException("Project with path '$path' could not be found.")

    /**
     * Any argument is turned into a path with toString, while Gradle's file also resolves
     * providers, URIs and callables.
     */
    fun file(path: Any): File = File(path.toString()).let { if (it.isAbsolute) it else File(projectDir, it.path) }

    fun files(vararg paths: Any): ConfigurableFileCollection = ConfigurableFileCollection().from(paths.map(::file))

    fun <T> provider(value: Callable<T>): Provider<T> = DefaultProvider { value.call() }

    fun afterEvaluate(action: Action<Project>) {
        afterEvaluateActions += action
    }

    /** Ends the build script: runs the afterEvaluate actions, and those that they add. */
    fun evaluate() {
        var i = 0
        while (i < afterEvaluateActions.size) afterEvaluateActions[i++].execute(this)
    }

    fun execute(vararg taskNames: String) = tasks.execute(taskNames.toList())
}
