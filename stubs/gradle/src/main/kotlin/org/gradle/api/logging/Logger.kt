// Stand-in for Gradle's logger: lifecycle, warnings and errors are printed, info only when asked.
package org.gradle.api.logging

object Logger {
    var isInfoEnabled = false

    fun lifecycle(message: String) = println(message)

    fun warn(message: String) = println(message)

    /**
     * Errors go to standard output here; Gradle writes them to standard error.
     */
    fun error(message: String) = println(message)

    fun info(message: String) {
        if (isInfoEnabled) println(message)
    }
}
