// Stand-in for Gradle's lazy providers and properties.
package org.gradle.api.provider

import org.gradle.api.Transformer
import org.gradle.api.tasks.TaskProvider

interface Provider<out T> {
    val orNull: T?
    val isPresent: Boolean
    fun get(): T
    fun getOrElse(defaultValue: @UnsafeVariance T): T
    fun <R> map(transformer: Transformer<out R?, in T>): Provider<R>
    fun <R> flatMap(transformer: Transformer<out Provider<R>?, in T>): Provider<R>
}

/** A value computed when asked for; [producer] is the task whose output it is, if any. */
open class DefaultProvider<T>(
    open val producer: TaskProvider<*>? = null,
    private val supplier: () -> T? = { null },
) : Provider<T> {
    override val orNull: T? get() = supplier()
    override val isPresent: Boolean get() = orNull != null

    override fun get(): T = orNull ?: throw IllegalStateException("Cannot query the value of this provider because it has no value available.")

    override fun getOrElse(defaultValue: T): T = orNull ?: defaultValue

    override fun <R> map(transformer: Transformer<out R?, in T>): Provider<R> =
        DefaultProvider(producer) { orNull?.let(transformer::transform) }

    override fun <R> flatMap(transformer: Transformer<out Provider<R>?, in T>): Provider<R> =
        DefaultProvider(producer) { orNull?.let { transformer.transform(it)?.orNull } }
}

open class Property<T> : DefaultProvider<T>() {
    private var value: Provider<T>? = null
    private var conventionValue: Provider<T>? = null
    private val current get() = value ?: conventionValue

    override val producer get() = (current as? DefaultProvider<*>)?.producer
    override val orNull: T? get() = current?.orNull

    fun set(value: T?) {
        this.value = value?.let { DefaultProvider { it } }
    }

    fun set(provider: Provider<T>) {
        value = provider
    }

    fun convention(value: T?) = apply { conventionValue = value?.let { DefaultProvider { it } } }

    fun convention(provider: Provider<T>) = apply { conventionValue = provider }
}

class ListProperty<T> : Property<List<T>>() {
    init {
        convention(emptyList())
    }

    /**
     * Unlike Gradle, which keeps `addAll` lazy, this stub reads the current value at once and
     * stores a fixed list, so later changes to a provider set earlier are not seen.
     */
    fun addAll(vararg elements: T) = set(get() + elements)
}

class MapProperty<K, V> : Property<Map<K, V>>() {
    init {
        convention(emptyMap())
    }
}
