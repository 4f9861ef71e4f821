/*
 * Tests scan on one file that mixes literal, non-literal and trailing-lambda calls. Also checks
 * that the codec refuses a catalog written with another schema version.
 */
package dev.lanmerel.embedded.entrypoint

import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite.Overload.AUTO_FALLBACK
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite.Overload.EXPLICIT_FALLBACK
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class LanmerelEntryPointVerifyWorkerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `scan catalogs literal entry points by overload and position, and annotated functions`() {
        val source = File(dir, "App.kt")
        source.writeText(
            """
            fun LanmerelScreen(entryPoint: String) {}
            @LanmerelEntryPoint
            @LanmerelComposable
            internal fun Home() {}
            fun App(name: String) {
                LanmerelScreen(entryPoint = "Home")
              LanmerelScreen(entryPoint = "Settings", params = listOf(1)) { NativeSettings() }
                LanmerelScreen(entryPoint = name)
                LanmerelScreen(entryPoint = "Prefix" + name)
            }
            """.trimIndent(),
        )

        val catalog = LanmerelEntryPointVerifyWorker.scan(listOf(source))

        val path = source.absolutePath
        // After trimIndent, the Home call sits four spaces in, giving column 5. The Settings call
        // sits two spaces in, giving column 3, and its braces make it EXPLICIT_FALLBACK. The calls
        // passing name and "Prefix" + name have no plain literal and are left out.
        assertEquals(
            listOf(
                LanmerelScreenCallSite("Home", AUTO_FALLBACK, path, 6, 5),
                LanmerelScreenCallSite("Settings", EXPLICIT_FALLBACK, path, 7, 3),
            ),
            catalog.callSites,
        )
        // Home's two stacked annotations yield one entry. The LanmerelScreen declaration and App
        // have no annotation.
        assertEquals(listOf(LanmerelScreenCallSiteCatalog.Declaration(path, "Home")), catalog.declarations)
    }

    @Test
    fun `a catalog of another schema version is refused`() {
        val file = File(dir, "catalog.json")
        // Version 2 against SCHEMA_VERSION 1, so readFrom must throw.
        LanmerelScreenCallSiteCodec.writeTo(file, LanmerelScreenCallSiteCatalog(emptyList(), emptyList(), schemaVersion = 2))

        val mismatch = assertThrows<SchemaVersionMismatchException> { LanmerelScreenCallSiteCodec.readFrom(file) }

        assertEquals(1 to 2, mismatch.expected to mismatch.actual)
    }
}
