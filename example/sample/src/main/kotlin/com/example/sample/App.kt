/*
 * Calls both LanmerelScreen overloads; SettingsScreen's call passes a trailing native fallback.
 */
package com.example.sample

fun App() {
    LanmerelScreen(entryPoint = "HomeScreen")
    LanmerelScreen(entryPoint = "SettingsScreen") {
        println("native settings")
    }
}
