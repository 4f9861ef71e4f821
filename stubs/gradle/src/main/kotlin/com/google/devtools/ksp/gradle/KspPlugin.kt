// Stand-in for the KSP Gradle plugin (com.google.devtools.ksp): the ksp configuration and the ksp extension.
package com.google.devtools.ksp.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class KspPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        target.configurations.maybeCreate("ksp")
        target.extensions.create("ksp", KspExtension::class.java)
    }
}

open class KspExtension {
    val arguments = mutableMapOf<String, String>()

    fun arg(key: String, value: String) {
        arguments[key] = value
    }
}
