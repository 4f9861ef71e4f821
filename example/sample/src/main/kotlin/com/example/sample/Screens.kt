/*
 * Two annotated screens; only HomeScreen is also marked @LanmerelEntryPoint.
 */
package com.example.sample

@LanmerelEntryPoint
@LanmerelComposable
fun HomeScreen() {
    val greeting: String = "Welcome home"
    println(greeting)
}

@LanmerelComposable
fun SettingsScreen() {
    println("Settings")
}
