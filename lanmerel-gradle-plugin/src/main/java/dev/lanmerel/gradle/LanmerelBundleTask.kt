/*
 * Copies the `.ktx` files staged by an earlier step into one output directory, keeping only each
 * file's name. The output directory is created before anything else, so it exists even when there
 * are no bundles. An empty result is logged as a hint and is not treated as an error. Two staged
 * files with the same name in different subfolders end up at the same target, and whichever is
 * copied last replaces the other.
 */
package dev.lanmerel.gradle

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class LanmerelBundleTask : DefaultTask() {

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val stagedBundles: ConfigurableFileCollection

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun publish() {
        val outDir = outputDir.get().asFile
        outDir.mkdirs()

        // Only regular files with the `.ktx` suffix count, so directories and other staged
        // artifacts are ignored.
        val bundles = stagedBundles.asFileTree.files
            .filter { it.isFile && it.name.endsWith(".ktx") }

        if (bundles.isEmpty()) {
            logger.lifecycle("LanmerelVM: No .ktx bundles produced. Ensure your source contains @LanmerelComposable or @LanmerelEntryPoint annotations.")
            return
        }

        bundles.forEach { staged ->
            val dest = File(outDir, staged.name)
            // `overwrite = true` lets a rerun replace a bundle published earlier instead of
            // failing because the target already exists.
            staged.copyTo(dest, overwrite = true)
            logger.lifecycle("LanmerelVM: Bundle published to ${dest.path} (${dest.length()} bytes)")
        }
    }
}
