package dev.lanmerel.gradle.entrypoint

import dev.lanmerel.embedded.diagnostics.EmbeddedDiagnostic
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSite
import dev.lanmerel.embedded.entrypoint.LanmerelScreenCallSiteCatalog

/**
 * Auto-fallback lint engine.
 *
 * Flags auto-fallback `LanmerelScreen` call sites whose entry point is
 * declared in a source file that has an error diagnostic from the
 * embedded compile, i.e. whose `@LanmerelComposable` body does not
 * compile to KBC.
 *
 * The engine has no Gradle dependencies; it consumes plain data
 * records (`EmbeddedDiagnostic`, `LanmerelScreenCallSite`,
 * `LanmerelScreenCallSiteCatalog`).
 */
object AutoFallbackLintEngine {
    /**
     * Cross-reference one set of embedded-compile diagnostics against
     * the call-site catalog and produce a list of [LintAdvisory]s, one
     * per (error diagnostic, entry point) pair where the entry point is
     * declared in the diagnostic's source file and is referenced by at
     * least one auto-fallback `LanmerelScreen` call site.
     *
     * The match is a coarse heuristic — it relies only on the file
     * path, so the advisory carries the diagnostic message verbatim
     * for the developer to judge whether it is a direct match.
     */
    fun crossReference(
        diagnostics: List<EmbeddedDiagnostic>,
        catalog: LanmerelScreenCallSiteCatalog,
    ): List<LintAdvisory> {
        // Diagnostics without a path are dropped, because matching works only by source path.
        val errorDiagnostics =
            diagnostics
                .filter { it.severity == EmbeddedDiagnostic.Severity.ERROR && it.path != null }
        // Returns early when there are no errors or no auto-fallback calls, since no pair can
        // match in either case.
        if (errorDiagnostics.isEmpty()) return emptyList()

        val autoFallbackCalls =
            catalog
                .callSites
                .filter { it.overload == LanmerelScreenCallSite.Overload.AUTO_FALLBACK }
        if (autoFallbackCalls.isEmpty()) return emptyList()

        // Build a path → set<entry-point-simple-name> map from the
        // declaration catalog so the cross-reference matches a
        // diagnostic's source path against the entry point names it
        // declares.
        val declarationsByPath =
            catalog
                .declarations
                .groupBy { it.path }
                .mapValues { (_, decls) -> decls.map { it.simpleName }.toSet() }

        // Call sites are keyed by their entry-point string and looked up by a declaration's simple
        // name, so they match only when the call passes exactly that simple name.
        val autoFallbackEntryPoints =
            autoFallbackCalls
                .groupBy { it.entryPoint }

        val advisories = mutableListOf<LintAdvisory>()
        for (diagnostic in errorDiagnostics) {
            // Matching uses exact path equality, so the diagnostic path and the declaration path
            // must be written in the same form.
            val declaredInThisPath = declarationsByPath[diagnostic.path] ?: continue
            // One diagnostic can yield several advisories, one for each matching entry point
            // declared in its file. For example, 2 errors in a file that declares 3 referenced
            // entry points give 6 advisories.
            for (entryPointSimpleName in declaredInThisPath) {
                val callSites = autoFallbackEntryPoints[entryPointSimpleName] ?: continue
                advisories.add(
                    LintAdvisory(
                        diagnostic = diagnostic,
                        entryPointSimpleName = entryPointSimpleName,
                        autoFallbackCallSites = callSites,
                    ),
                )
            }
        }
        // The result follows diagnostic order, and within each diagnostic it follows set iteration
        // order. Duplicate diagnostics give duplicate advisories.
        return advisories
    }

    /**
     * One advisory — the (diagnostic, entry point) pair plus a list
     * of the auto-fallback call sites it threatens.
     */
    data class LintAdvisory(
        val diagnostic: EmbeddedDiagnostic,
        val entryPointSimpleName: String,
        val autoFallbackCallSites: List<LanmerelScreenCallSite>,
    ) {
        /**
         * Render as a human-readable paragraph suitable for the
         * Gradle console / IDE Problems pane:
         *
         *   1. One-sentence framing of the contract violation.
         *   2. Per-call-site list (`file:line:col`).
         *   3. The underlying compile error message.
         *   4. Concrete remediation steps (with the offending entry
         *      point name substituted in).
         */
        fun renderMessage(): String {
            // One call site per line, indented four spaces, as path:line:col.
            val callSiteList =
                autoFallbackCallSites.joinToString("\n") { cs ->
                    "    - ${cs.path}:${cs.line}:${cs.column}"
                }
            return buildString {
                append("LanmerelBC auto-fallback contract violation: ")
                append(
                    "the @LanmerelComposable body for entry point '$entryPointSimpleName' does " +
                        "not compile to KBC, but it is referenced by the auto-fallback " +
                        "LanmerelScreen overload at:",
                )
                append('\n')
                append(callSiteList)
                append("\n  ")
                append("Reported underlying compile error:")
                append("\n    ")
                // Each line of a multi-line compiler message is re-indented so it stays nested
                // under the heading.
                append(diagnostic.message.lineSequence().joinToString("\n    "))
                append("\n  ")
                append(
                    "Fix one of:\n" +
                        "    1. Resolve the underlying error in the @LanmerelComposable body so it compiles to KBC.\n" +
                        "    2. Switch each listed call site to the trailing-lambda LanmerelScreen overload, " +
                        "signalling intentional divergence between the KBC body and the native fallback:\n" +
                        "         LanmerelScreen(entryPoint = \"$entryPointSimpleName\", ...) { ExplicitNativeFallback() }\n" +
                        "  Docs: https://docs.example/docs/architecture/entry-points",
                )
            }
        }
    }
}
