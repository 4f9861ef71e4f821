// The few LanmerelVM runtime declarations that the sample's screens need to compile.
package com.example.sample

annotation class LanmerelComposable

annotation class LanmerelEntryPoint

fun LanmerelScreen(entryPoint: String) = println("screen $entryPoint")

/**
 * Prints the screen line first, then always runs the fallback.
 */
fun LanmerelScreen(entryPoint: String, fallback: () -> Unit) = println("screen $entryPoint").also { fallback() }
