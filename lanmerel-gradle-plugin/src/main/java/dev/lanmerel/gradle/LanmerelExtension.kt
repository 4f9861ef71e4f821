package dev.lanmerel.gradle

import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property

/**
 * LeakingThis is suppressed because the abstract properties are used in the constructor to set
 * conventions.
 */
@Suppress("LeakingThis")
abstract class LanmerelExtension(private val project: Project) {
    /** Path to the capability registry JSON. */
    abstract val capabilityRegistryFile: RegularFileProperty

    /**
     * Directory where produced `.ktx` bundles will be copied.
     *
     * Default behavior depends on [exportFromAppModule]:
     * - `true`: `<app>/src/main/assets/lanmerel`.
     * - `false` (default): `<app>/build/lanmerel-bundles`, leaving the app's source tree untouched.
     *
     * Override explicitly with [outputDir] to use any other location.
     */
    abstract val outputDir: DirectoryProperty

    /** File with the bundle signing key. */
    abstract val signingKeyFile: RegularFileProperty

    /** Debug mode switch. Defaults to false. */
    abstract val debugMode: Property<Boolean>

    /** Bundle ID for produced bundles. Defaults to the project/module name. */
    abstract val bundleId: Property<String>

    /**
     * When true, produced bundles are exported under `src/main/assets/lanmerel`.
     * Defaults to false, which keeps bundles in `<buildDir>/lanmerel-bundles`.
     */
    abstract val exportFromAppModule: Property<Boolean>

    /** Which Android build variant Lanmerel should use for its bundles. Defaults to `"release"`. */
    abstract val bundleVariant: Property<String>

    /** Minimum app version this bundle is built for. Defaults to 0. */
    abstract val minAppVersion: Property<Int>

    init {
        debugMode.convention(false)
        // The bundle id defaults to the project name unless set.
        bundleId.convention(project.name)
        exportFromAppModule.convention(false)
        bundleVariant.convention("release")
        // A minimum app version of 0 is the default when none is set.
        minAppVersion.convention(0)
        // Output location follows exportFromAppModule lazily, so changing that flag later in the
        // build script still moves the default.
        outputDir.convention(
            exportFromAppModule.flatMap { exportToAssets ->
                if (exportToAssets) {
                    // Wrapped in a provider so both branches give the flatMap a provider of a
                    // directory.
                    project.provider { project.layout.projectDirectory.dir("src/main/assets/lanmerel") }
                } else {
                    project.layout.buildDirectory.dir("lanmerel-bundles")
                }
            },
        )
    }
}
