package dev.lanmerel.embedded.diagnostics

import com.google.gson.Gson
import java.io.File

/** One message of the embedded compile; [line] and [column] are 1-based, 0 when unknown. */
data class EmbeddedDiagnostic(
    val severity: Severity,
    val message: String,
    val path: String?,
    val line: Int,
    val column: Int,
) {
    /**
     * Names match CompilerMessageSeverity except EXCEPTION, because the worker converts with
     * valueOf(name).
     */
    enum class Severity { ERROR, STRONG_WARNING, WARNING, INFO, OUTPUT, LOGGING }
}

/** The diagnostics file: a JSON array of [EmbeddedDiagnostic]. */
object EmbeddedDiagnosticCodec {
    private val gson = Gson()

    fun writeTo(file: File, diagnostics: List<EmbeddedDiagnostic>) {
        // Creating the parent dir keeps the write from failing on a fresh build directory.
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(diagnostics))
    }

    /** A file that is not there holds no diagnostics. */
    fun readFrom(file: File): List<EmbeddedDiagnostic> =
        if (file.exists()) gson.fromJson(file.readText(), Array<EmbeddedDiagnostic>::class.java).toList() else emptyList()
}
