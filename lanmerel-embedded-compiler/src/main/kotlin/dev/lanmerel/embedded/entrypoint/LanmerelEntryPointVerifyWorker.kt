/*
 * Scans Kotlin sources as plain text, without parsing them, and writes a call-site catalog.
 * execute keeps only the .kt files under the source roots and passes them to scan. scan runs three
 * regexes over each file and uses closingParenthesis to find where each call's arguments end.
 */
package dev.lanmerel.embedded.entrypoint

import java.io.File
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.workers.WorkAction
import org.gradle.workers.WorkParameters

interface LanmerelEntryPointVerifyParameters : WorkParameters {
    val sourceRoots: ConfigurableFileCollection
    val catalogOutput: RegularFileProperty
}

/** Writes the call-site catalog of the Kotlin files under the source roots. */
abstract class LanmerelEntryPointVerifyWorker : WorkAction<LanmerelEntryPointVerifyParameters> {
    override fun execute() {
        val files = parameters.sourceRoots.asFileTree.files.filter { it.extension == "kt" }
        LanmerelScreenCallSiteCodec.writeTo(parameters.catalogOutput.get().asFile, scan(files))
    }

    companion object {
        private val CALL = Regex("""\bLanmerelScreen\s*\(""")
        /**
         * The literal may hold no quote, dollar or backslash, and must be followed by a comma or
         * the end of the arguments. As a result, templates, escapes and concatenations such as
         * "Prefix" + name are not cataloged.
         */
        private val ENTRY_POINT = Regex("""\bentryPoint\s*=\s*"([^"$\\]*)"\s*(?:,|$)""")
        /**
         * The match is non-greedy and may not cross a brace, so it spans only annotations and
         * modifiers up to the next fun. Stacked annotations therefore give one declaration.
         */
        private val DECLARATION = Regex("""@Lanmerel(?:Composable|EntryPoint)\b[^{}]*?\bfun\s+(\w+)""")

        /**
         * Catalogs each `LanmerelScreen` call whose `entryPoint` is a string literal, at the position of its
         * name, and each annotated function. Paths are absolute, as the embedded compile reports them.
         */
        fun scan(files: Collection<File>): LanmerelScreenCallSiteCatalog {
            val callSites = mutableListOf<LanmerelScreenCallSite>()
            val declarations = mutableListOf<LanmerelScreenCallSiteCatalog.Declaration>()
            for (file in files) {
                val text = file.readText()
                val path = file.absolutePath
                for (call in CALL.findAll(text)) {
                    val end = closingParenthesis(text, call.range.last) ?: continue
                    val entryPoint = ENTRY_POINT.find(text.substring(call.range.last + 1, end))?.groupValues?.get(1) ?: continue
                    // Only spaces and tabs are skipped, so a lambda that starts on the next line
                    // counts as AUTO_FALLBACK.
                    val overload = if (text.substring(end + 1).trimStart(' ', '\t').startsWith("{")) {
                        LanmerelScreenCallSite.Overload.EXPLICIT_FALLBACK
                    } else {
                        LanmerelScreenCallSite.Overload.AUTO_FALLBACK
                    }
                    val start = call.range.first
                    val line = text.substring(0, start).count { it == '\n' } + 1
                    // The column is 1-based, measured from the previous newline. On a file's first
                    // line lastIndexOf gives -1, so a call at index 0 gets column 1.
                    callSites += LanmerelScreenCallSite(entryPoint, overload, path, line, start - text.lastIndexOf('\n', start - 1))
                }
                DECLARATION.findAll(text).forEach { declarations += LanmerelScreenCallSiteCatalog.Declaration(path, it.groupValues[1]) }
            }
            return LanmerelScreenCallSiteCatalog(callSites, declarations)
        }

        /**
         * Parentheses inside strings or comments are counted too.
         */
        private fun closingParenthesis(text: String, open: Int): Int? {
            var depth = 0
            for (i in open until text.length) {
                when (text[i]) {
                    '(' -> depth++
                    ')' -> if (--depth == 0) return i
                }
            }
            return null
        }
    }
}
