/*
 * Checks that crossReference links a compile error to an entry point only under three conditions.
 * The diagnostic must be an ERROR, its path must equal a declaration's path string exactly, and
 * the entry point must be called through AUTO_FALLBACK. The result is one LintAdvisory carrying
 * the error, the entry point name and its auto-fallback call sites.
 */
package dev.lanmerel.gradle.entrypoint

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic.Severity
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite.Overload
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCatalog
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCatalog.Declaration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AutoFallbackLintEngineTest {
    @Test
    fun `only errors in the exact declaring path flag the auto-fallback call sites`() {
        val home = LanmerelScreenCallSite("Home", Overload.AUTO_FALLBACK, "/app/App.kt", 3, 5)
        val catalog = LanmerelScreenCallSiteCatalog(
            callSites = listOf(home, LanmerelScreenCallSite("Settings", Overload.EXPLICIT_FALLBACK, "/app/App.kt", 4, 5)),
            declarations = listOf(Declaration("/app/Home.kt", "Home"), Declaration("/app/Settings.kt", "Settings")),
        )
        val error = EmbeddedDiagnostic(Severity.ERROR, "broken", "/app/Home.kt", 2, 9)
        // Only the first diagnostic may match. The warning is not an error, "/app/./Home.kt" is
        // not the same string as the declared path, and Settings is called with an explicit
        // fallback.
        val diagnostics = listOf(
            error,
            EmbeddedDiagnostic(Severity.WARNING, "only a warning", "/app/Home.kt", 1, 1),
            EmbeddedDiagnostic(Severity.ERROR, "same file, other spelling", "/app/./Home.kt", 2, 9),
            EmbeddedDiagnostic(Severity.ERROR, "trailing-lambda call site", "/app/Settings.kt", 2, 9),
        )

        val advisories = AutoFallbackLintEngine.crossReference(diagnostics, catalog)

        assertEquals(listOf(AutoFallbackLintEngine.LintAdvisory(error, "Home", listOf(home))), advisories)
    }
}
