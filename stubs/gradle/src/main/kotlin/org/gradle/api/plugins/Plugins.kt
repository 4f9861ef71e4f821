// Stand-in for Gradle's extension and plugin containers; plugins are applied by id from
// META-INF/gradle-plugins/<id>.properties on the class path.
package org.gradle.api.plugins

import java.util.Properties
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.Managed

class ExtensionContainer {
    private val extensions = mutableMapOf<String, Any>()

    /**
     * Unlike Gradle, which throws when an extension with that name already exists, this stub
     * silently replaces the earlier extension.
     */
    fun <T : Any> create(name: String, type: Class<T>, vararg args: Any?): T =
        Managed.instantiate(type, *args).also { extensions[name] = it }

    fun findByName(name: String): Any? = extensions[name]
}

class PluginContainer(private val project: Project) {
    private val applied = mutableMapOf<String, Plugin<*>>()
    private val pending = mutableMapOf<String, MutableList<Action<Plugin<*>>>>()

    fun apply(id: String) {
        if (id in applied) return
        val loader = Thread.currentThread().contextClassLoader
        val descriptor = loader.getResource("META-INF/gradle-plugins/$id.properties")
            ?: throw GradleException("Plugin with id '$id' not found.")
        val properties = Properties().apply { descriptor.openStream().use(::load) }
        @Suppress("UNCHECKED_CAST")
        val plugin = loader.loadClass(properties.getProperty("implementation-class"))
            .getConstructor().newInstance() as Plugin<Project>
        plugin.apply(project)
        applied[id] = plugin
        pending.remove(id)?.forEach { it.execute(plugin) }
    }

    fun withId(id: String, action: Action<Plugin<*>>) {
        applied[id]?.let(action::execute) ?: pending.getOrPut(id, ::mutableListOf).add(action)
    }
}
