package dev.lanmerel.embedded.entrypoint

import com.google.gson.Gson
import java.io.File

/** A `LanmerelScreen(entryPoint = "...")` call; [line] and [column] are 1-based. */
data class LanmerelScreenCallSite(
    val entryPoint: String,
    val overload: Overload,
    val path: String,
    val line: Int,
    val column: Int,
) {
    enum class Overload {
        /** No trailing lambda: the native fallback is derived from the entry point's body. */
        AUTO_FALLBACK,

        /** A trailing lambda gives the native fallback. */
        EXPLICIT_FALLBACK,
    }
}

/**
 * A catalog built without a version gets SCHEMA_VERSION.
 */
data class LanmerelScreenCallSiteCatalog(
    val callSites: List<LanmerelScreenCallSite>,
    val declarations: List<Declaration>,
    val schemaVersion: Int = LanmerelScreenCallSiteCodec.SCHEMA_VERSION,
) {
    /** A function annotated `@LanmerelComposable` or `@LanmerelEntryPoint`. */
    data class Declaration(val path: String, val simpleName: String)
}

class SchemaVersionMismatchException(val expected: Int, val actual: Int) :
    IllegalStateException("Call-site catalog schema version $actual, expected $expected")

/** The call-site catalog file: JSON, with its schema version. */
object LanmerelScreenCallSiteCodec {
    /**
     * readFrom refuses any file carrying a different number.
     */
    const val SCHEMA_VERSION = 1
    private val gson = Gson()

    fun writeTo(file: File, catalog: LanmerelScreenCallSiteCatalog) {
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(catalog))
    }

    fun readFrom(file: File): LanmerelScreenCallSiteCatalog {
        val catalog = gson.fromJson(file.readText(), LanmerelScreenCallSiteCatalog::class.java)
        if (catalog.schemaVersion != SCHEMA_VERSION) throw SchemaVersionMismatchException(SCHEMA_VERSION, catalog.schemaVersion)
        return catalog
    }
}
