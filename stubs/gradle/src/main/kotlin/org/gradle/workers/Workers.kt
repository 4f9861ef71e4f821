// Stand-in for Gradle's worker API: class-loader isolation only. The action runs from a class loader of the
// spec's classpath that sees the Gradle API beside it; its failure is handed back as the caller's classes.
package org.gradle.workers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.lang.reflect.ParameterizedType
import java.net.URLClassLoader
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.internal.Managed

interface WorkParameters

interface WorkAction<T : WorkParameters> {
    val parameters: T
    fun execute()
}

class ClassLoaderWorkerSpec {
    val classpath = ConfigurableFileCollection()
}

open class WorkerExecutor {
    fun classLoaderIsolation(action: Action<ClassLoaderWorkerSpec>) =
        WorkQueue(ClassLoaderWorkerSpec().apply(action::execute).classpath.files)
}

class WorkQueue internal constructor(classpath: Set<File>) {
    private val loader = URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), GradleApi)
    private var failure: GradleException? = null

    /**
     * Unlike Gradle, which queues work for worker threads, this stub runs the action at once on
     * the calling thread, and `submit` returns only after it finishes.
     */
    fun <T : WorkParameters> submit(actionType: Class<out WorkAction<T>>, configuration: Action<T>) {
        @Suppress("UNCHECKED_CAST")
        val parametersType = (actionType.genericInterfaces.first() as ParameterizedType).actualTypeArguments[0] as Class<T>
        val parameters = Managed.instantiate(parametersType).also(configuration::execute)
        val thread = Thread.currentThread()
        val callerLoader = thread.contextClassLoader
        thread.contextClassLoader = loader
        try {
            // Unlike Gradle, which isolates parameters when work is submitted, this stub shares
            // the caller's value map, so the action sees the same property objects.
            val isolated = Managed.instantiate(loader.loadClass(parametersType.name), values = Managed.valuesOf(parameters))
            val action = Managed.instantiate(loader.loadClass(actionType.name), values = mutableMapOf("getParameters" to isolated))
            (action as WorkAction<*>).execute()
        } catch (e: Throwable) {
            failure = GradleException("A failure occurred while executing ${actionType.name}", transfer(e, actionType.classLoader))
        } finally {
            thread.contextClassLoader = callerLoader
        }
    }

    /**
     * Unlike Gradle, whose `await` reports every failed work item, this stub keeps only the most
     * recent submission's failure, because each failure overwrites the previous one.
     */
    fun await() {
        failure?.let { failure = null; throw it }
    }

    /** The same exception as the caller's classes, where the caller has them all. */
    private fun transfer(e: Throwable, callerLoader: ClassLoader): Throwable = runCatching {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(e) } }.toByteArray()
        object : ObjectInputStream(bytes.inputStream()) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> = Class.forName(desc.name, false, callerLoader)
        }.readObject() as Throwable
    }.getOrDefault(e)

    private object GradleApi : ClassLoader(getPlatformClassLoader()) {
        override fun findClass(name: String): Class<*> =
            if (name.startsWith("org.gradle.")) WorkQueue::class.java.classLoader.loadClass(name) else throw ClassNotFoundException(name)
    }
}
