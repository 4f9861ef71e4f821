// Stand-in for Gradle's task annotations, task container and task execution.
package org.gradle.api.tasks

import java.lang.reflect.InvocationTargetException
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Spec
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileCollection
import org.gradle.api.internal.Managed
import org.gradle.api.logging.Logger
import org.gradle.api.provider.DefaultProvider

/**
 * These annotations are only markers in this stub. Unlike Gradle, `run` reads only `SkipWhenEmpty`
 * and `TaskAction`, so a task is never up to date and never taken from the build cache.
 */
annotation class CacheableTask
annotation class Classpath
annotation class Input
annotation class InputFile
annotation class InputFiles
annotation class Optional
annotation class OutputDirectory
annotation class OutputFile
annotation class PathSensitive(val value: PathSensitivity)
enum class PathSensitivity { NONE, RELATIVE }
annotation class SkipWhenEmpty
annotation class TaskAction

/** A registered task, created and configured when first asked for. */
class TaskProvider<T : DefaultTask> internal constructor(
    val name: String,
    private val create: () -> T,
    private val created: (T) -> Unit,
) : DefaultProvider<T>() {
    private val actions = mutableListOf<Action<in T>>()
    private var task: T? = null

    override val producer get() = this
    override val orNull: T
        get() = task ?: create().also { task = it; actions.forEach { action -> action.execute(it) }; created(it) }

    fun configure(action: Action<in T>) {
        task?.let(action::execute) ?: actions.add(action)
    }
}

class TaskContainer(private val project: Project) {
    private val providers = LinkedHashMap<String, TaskProvider<*>>()
    private val created = mutableListOf<DefaultTask>()
    private val rules = mutableListOf<Pair<Spec<DefaultTask>, Action<DefaultTask>>>()

    fun <T : DefaultTask> register(name: String, type: Class<T>, configuration: Action<in T> = Action {}): TaskProvider<T> {
        val create = { Managed.instantiate(type).also { it.name = name; it.project = project } }
        return TaskProvider(name, create, ::applyRules).also { it.configure(configuration); providers[name] = it }
    }

    fun named(name: String): TaskProvider<DefaultTask> = named(name, DefaultTask::class.java)

    /**
     * Unlike Gradle, this stub does not check `type` against the registered task's type; Gradle
     * fails when they do not match.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : DefaultTask> named(name: String, type: Class<T>): TaskProvider<T> =
        providers[name] as TaskProvider<T>? ?: throw GradleException("Task with name '$name' not found in project '${project.name}'.")

    fun findByName(name: String): DefaultTask? = providers[name]?.get()

    /** The tasks that [spec] matches, those created later included. */
    fun matching(spec: Spec<DefaultTask>) = TaskCollection(spec)

    inner class TaskCollection(private val spec: Spec<DefaultTask>) {
        fun configureEach(action: Action<DefaultTask>) {
            rules += spec to action
            created.filter(spec::isSatisfiedBy).forEach(action::execute)
        }
    }

    private fun applyRules(task: DefaultTask) {
        created += task
        rules.filter { it.first.isSatisfiedBy(task) }.forEach { it.second.execute(task) }
    }

    /** Runs the named tasks after their dependencies, then their finalizers; a failed task's finalizers still run. */
    fun execute(names: List<String>) {
        val scheduled = LinkedHashSet<DefaultTask>()
        fun schedule(task: DefaultTask) {
            if (scheduled.add(task)) (dependenciesOf(task) + tasks(task.finalizers)).forEach(::schedule)
        }
        tasks(names).forEach(::schedule)
        val order = LinkedHashSet<DefaultTask>()
        // Unlike Gradle, which fails the build with a circular dependency error, this stub does
        // not detect a dependency cycle, and `visit` recurses without end.
        fun visit(task: DefaultTask) {
            if (task in order) return
            dependenciesOf(task).forEach(::visit)
            tasks(task.runsAfter).filter { it in scheduled }.forEach(::visit)
            scheduled.filter { task in tasks(it.finalizers) }.forEach(::visit)
            order += task
        }
        scheduled.forEach(::visit)

        val attempted = HashSet<DefaultTask>()
        val succeeded = HashSet<DefaultTask>()
        var failure: GradleException? = null
        for (task in order) {
            if (failure != null && attempted.none { task in tasks(it.finalizers) }) continue
            if (!succeeded.containsAll(dependenciesOf(task))) continue
            attempted += task
            try {
                run(task)
                succeeded += task
            } catch (e: InvocationTargetException) {
                Logger.error("> Task ${task.path} FAILED")
                val cause = e.targetException
                failure = failure ?: GradleException("Execution failed for task '${task.path}': ${cause.message}", cause)
            }
        }
        failure?.let { throw it }
    }

    /** Explicit dependencies, and the tasks producing the providers in the task's file collections. */
    private fun dependenciesOf(task: DefaultTask): List<DefaultTask> =
        tasks(task.dependsOn) + Managed.valuesOf(task).values.filterIsInstance<ConfigurableFileCollection>()
            .flatMap { it.producers }.map { it.get() }

    private fun tasks(paths: List<Any>): List<DefaultTask> = paths.map {
        when (it) {
            is DefaultTask -> it
            is TaskProvider<*> -> it.get()
            else -> named(it.toString()).get()
        }
    }

    private fun run(task: DefaultTask) {
        val methods = generateSequence<Class<*>>(task.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }.toList()
        val noSource = methods.any {
            it.isAnnotationPresent(SkipWhenEmpty::class.java) && (it.invoke(task) as FileCollection).asFileTree.files.isEmpty()
        }
        Logger.lifecycle("> Task ${task.path}${if (noSource) " NO-SOURCE" else ""}")
        if (!noSource) methods.filter { it.isAnnotationPresent(TaskAction::class.java) }.forEach { it.invoke(task) }
    }
}
