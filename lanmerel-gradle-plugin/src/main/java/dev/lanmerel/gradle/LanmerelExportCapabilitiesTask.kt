/*
 * Creates a starter capability registry JSON at `outputFile` only when none exists yet, and logs
 * which of the two happened. An existing file is never rewritten, so a developer's edits survive
 * repeated runs.
 */
package dev.lanmerel.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class LanmerelExportCapabilitiesTask : DefaultTask() {

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @TaskAction
    fun execute() {
        val outFile = outputFile.get().asFile
        outFile.parentFile.mkdirs()

        // When the file already exists, the task returns without touching it, even if its content
        // differs from the skeleton.
        if (outFile.exists()) {
            logger.lifecycle("LanmerelVM: Capability registry already exists at ${outFile.absolutePath}")
            return
        }

        // Write a minimal skeleton registry for the developer to populate.
        outFile.writeText(SKELETON_REGISTRY)
        logger.lifecycle("LanmerelVM: Skeleton capability registry written to ${outFile.absolutePath}. " +
            "Populate it with your app's registered capabilities.")
    }

    private companion object {
        /**
         * The skeleton starts at version 1 with an empty `capabilities` array and a short list of
         * allowed stdlib names to build on.
         */
        private const val SKELETON_REGISTRY = """{
  "version": 1,
  "capabilities": [],
  "allowedStdlibFqNames": [
    "kotlin.collections.listOf",
    "kotlin.collections.mutableListOf",
    "kotlin.collections.mapOf",
    "kotlin.let",
    "kotlin.run",
    "kotlin.also",
    "kotlin.apply"
  ]
}
"""
    }
}
