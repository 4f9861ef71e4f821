// Stand-in for Gradle's managed objects: the abstract getters of an abstract class or interface return a
// property, file collection, service or nested managed object, made on the first call.
package org.gradle.api.internal

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import net.bytebuddy.ByteBuddy
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers

object Managed {
    private val states = Collections.synchronizedMap(IdentityHashMap<Any, MutableMap<String, Any?>>())
    private val pending = ThreadLocal<MutableMap<String, Any?>>()
    private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
    private val getter = InvocationHandler { self, method, _ ->
        states.getOrPut(self) { pending.get() }.getOrPut(method.name) { newInstance(method.returnType) }
    }

    /** [values] holds the getters' results by method name, for instances that share or are given them. */
    fun <T> instantiate(type: Class<T>, vararg args: Any?, values: MutableMap<String, Any?> = HashMap()): T {
        val implementation = implementations.getOrPut(type) {
            ByteBuddy().subclass(type).method(ElementMatchers.isAbstract()).intercept(InvocationHandlerAdapter.of(getter))
                .make().load(type.classLoader, ClassLoadingStrategy.Default.WRAPPER).loaded
        }
        val previous = pending.get()
        pending.set(values)
        try {
            // The constructor is picked by argument count alone, while Gradle uses the @Inject
            // constructor and matches argument types.
            val instance = implementation.constructors.first { it.parameterCount == args.size }.newInstance(*args)
            states.getOrPut(instance) { values }
            return type.cast(instance)
        } finally {
            pending.set(previous)
        }
    }

    fun valuesOf(instance: Any): MutableMap<String, Any?> = states.getValue(instance)

    private fun newInstance(type: Class<*>): Any =
        if (Modifier.isAbstract(type.modifiers)) instantiate(type) else type.getConstructor().newInstance()
}
