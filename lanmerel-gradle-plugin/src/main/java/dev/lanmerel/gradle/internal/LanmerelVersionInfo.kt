/*
 * Holds two compile-time string constants, a version and a group, visible only within this module.
 */
package dev.lanmerel.gradle.internal

internal object LanmerelVersionInfo {
    const val VERSION: String = "0.4.21-alpha"
    const val GROUP: String = "dev.lanmerel.vm"
}
