// Stand-in for the Android Gradle plugin (com.android.application, com.android.library): for the debug and
// release variants, the Kotlin compile, the asset merge and lint.
package com.android.build.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.TaskAction
import org.jetbrains.kotlin.gradle.tasks.registerKotlinCompile

class AndroidPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        for (variant in listOf("debug", "release")) {
            val capitalised = variant.replaceFirstChar { it.uppercase() }
            registerKotlinCompile(target, "compile${capitalised}Kotlin", "${variant}CompileClasspath")
            target.tasks.register("merge${capitalised}Assets", MergeAssets::class.java) {
                outputDir.set(target.layout.buildDirectory.dir("intermediates/assets/$variant"))
            }
            // Lint does nothing here, while the Android lint task analyses the sources.
            target.tasks.register("lint$capitalised", DefaultTask::class.java)
        }
    }
}

/** Copies src/main/assets into the variant's merged assets. */
abstract class MergeAssets : DefaultTask() {
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun merge() {
        project.file("src/main/assets").takeIf { it.isDirectory }?.copyRecursively(outputDir.get().asFile, overwrite = true)
    }
}
