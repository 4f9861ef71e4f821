package dev.lanmerel.gradle

import dev.lanmerel.gradle.internal.LanmerelVersionInfo
import java.io.File
import java.lang.reflect.Method
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/**
 * LanmerelVM Gradle Plugin.
 *
 * Registers:
 *  - lanmerel DSL extension (lanmerel { ... })
 *  - lanmerelBundle task — publishes the signed .ktx bundle from lanmerelEmbeddedBundle into the asset output directory
 *  - lanmerelExportCapabilities task — serializes capability registry to JSON
 *  - lanmerelEmbeddedBundle task — in-process K2JVMCompiler worker that drives
 *    lanmerel-compiler-plugin and emits a signed .ktx KBC bundle
 *  - lanmerelValidateEntryPoints task — cross-checks entry-point call sites
 *    against the embedded compile's diagnostics
 *  - ksp dependency on lanmerel-ksp-validator (build-time validator)
 */
class LanmerelGradlePlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Create the lanmerel DSL extension; the project is passed to its constructor.
        val ext = project.extensions.create("lanmerel", LanmerelExtension::class.java, project)

        // The catalog and embedded-compiler configurations have to exist before the task
        // registration below, because it looks them up with getByName.
        createCatalogConfiguration(project)
        createEmbeddedCompilerConfigurations(project)
        registerEmbeddedBundleTask(project, ext)
        registerValidateEntryPointsTask(project)

        // named() needs the embedded task to be registered already, so registerEmbeddedBundleTask
        // must run before this line.
        val embeddedBundleTaskProvider: TaskProvider<LanmerelEmbeddedKotlinCompile> =
            project.tasks.named(EMBEDDED_BUNDLE_TASK_NAME, LanmerelEmbeddedKotlinCompile::class.java)

        project.tasks.register("lanmerelBundle", LanmerelBundleTask::class.java) {
            group = TASK_GROUP
            description =
                "Publishes the signed .ktx KBC bundle compiled by lanmerelEmbeddedBundle to the output directory"
            outputDir.set(ext.outputDir)
            // Lazy `from(TaskProvider)` establishes the task dependency on
            // lanmerelEmbeddedBundle without forcing configuration-time
            // realisation.
            stagedBundles.from(embeddedBundleTaskProvider.flatMap { it.bundleStagingDir })
        }

        project.tasks.register("lanmerelExportCapabilities", LanmerelExportCapabilitiesTask::class.java) {
            group = TASK_GROUP
            description = "Exports registered capabilities to lanmerel-capabilities.json"
            outputFile.set(project.layout.buildDirectory.file("lanmerel/capabilities.json"))
        }

        // ── KSP integration ───────────────────────────────────────────────────
        // If the consuming module applies the KSP plugin, add the validator and
        // wire the capabilityRegistry option automatically.
        project.plugins.withId("com.google.devtools.ksp") {
            wireKspValidator(project, ext)
            // Register the entry-point codegen KSP processor as well.
            wireKspEntryPointCodegen(project)
        }

        project.afterEvaluate {
            // Asset-merge and lint hooks are added only for app-module export, and only once an
            // Android application or library plugin is present.
            if (ext.exportFromAppModule.getOrElse(false)) {
                // Bundle assets are merged by AGP's merge${Variant}Assets task.
                project.plugins.withId("com.android.application") {
                    wireAssetMergeDependency(project)
                }
                project.plugins.withId("com.android.library") {
                    wireAssetMergeDependency(project)
                }
            }

            // Both wiring steps run in afterEvaluate because AGP creates the variant compile tasks
            // only after evaluation.
            wireEmbeddedTaskInputsFromVariantKotlinCompile(project, ext)
            wireValidateEntryPointsTaskInputs(project, ext)
        }
    }

    private fun wireAssetMergeDependency(project: Project) {
        // Matched by name pattern, so every variant's merge...Assets task waits for lanmerelBundle.
        project.tasks.matching {
            it.name.startsWith("merge") && it.name.endsWith("Assets")
        }.configureEach { dependsOn("lanmerelBundle") }
        // Lint reads assets as inputs — wire any lint task to wait on bundle too.
        project.tasks.matching { task ->
            val name = task.name
            (name.startsWith("generate") && name.contains("Lint")) ||
                name.startsWith("lintAnalyze") ||
                name.startsWith("lintReport") ||
                name.startsWith("lintVital") ||
                name == "lint" ||
                (name.startsWith("lint") && name.length > 4 && name[4].isUpperCase())
        }.configureEach { dependsOn("lanmerelBundle") }
    }

    // ── Compile-time Compose adapter catalog ──────────────────────────────────

    private fun createCatalogConfiguration(project: Project) {
        val cfg = project.configurations.maybeCreate(CATALOG_CONFIG_NAME).apply {
            isCanBeResolved = true
            isCanBeConsumed = false
            isVisible = false
            description =
                "LanmerelVM compile-time Compose adapter catalog (adapter-catalog.bin)."
        }
        project.afterEvaluate {
            // Skip the default wiring if a consumer declared their own
            // dependency block for `lanmerelAdapterCatalog`. Without this
            // guard, gradle would resolve the implicit in-tree wiring
            // alongside the explicit one or the implicit Maven
            // coordinate fallback alongside a local-jar
            // `dependencies { lanmerelAdapterCatalog(files("…")) }`,
            // shipping the wrong catalog.
            // Any dependency at all, whether declared by the consumer or added earlier, disables
            // both default wirings below.
            if (cfg.dependencies.isNotEmpty()) {
                return@afterEvaluate
            }
            // In-repo: consume the generated bin from :lanmerel-adapter-catalog
            // via project-to-project dependency.
            val inTree = project.rootProject.findProject(":lanmerel-adapter-catalog")
            if (inTree != null) {
                project.dependencies.add(
                    CATALOG_CONFIG_NAME,
                    project.dependencies.project(
                        mapOf(
                            "path" to ":lanmerel-adapter-catalog",
                            "configuration" to "adapterCatalogElements",
                        ),
                    ),
                )
            } else {
                // External consumer: pull the published catalog artifact.
                project.dependencies.add(
                    CATALOG_CONFIG_NAME,
                    mapOf(
                        "group" to LanmerelVersionInfo.GROUP,
                        "name" to "lanmerel-adapter-catalog",
                        "version" to LanmerelVersionInfo.VERSION,
                        "classifier" to "bin",
                        "ext" to "bin",
                    ),
                )
            }
        }
    }

    /**
     * Resolves the `adapter-catalog.bin` location the compiler plugin
     * should consume. Prefers the in-tree project's generated file;
     * falls back to the `lanmerelAdapterCatalog` configuration for
     * external consumers; and logs a warning + returns `null` if
     * neither source yields a catalog.
     */
    private fun resolveCatalogPath(project: Project): Provider<String?> {
        val inTree = project.rootProject.findProject(":lanmerel-adapter-catalog")
        if (inTree != null) {
            // The catalog project must be evaluated first so that its materializeAdapterCatalogBin
            // task and build directory can be looked up.
            project.evaluationDependsOn(":lanmerel-adapter-catalog")
            val materialiseTaskProvider = inTree.tasks.named("materializeAdapterCatalogBin")
            // flatMap over the task provider carries the task dependency, so consumers of this
            // path wait for the catalog bin to be produced.
            val fileProvider = materialiseTaskProvider.flatMap {
                inTree.layout.buildDirectory.file(
                    "generated/adapter-catalog/adapter-catalog.bin",
                )
            }
            return fileProvider.map { it.asFile.absolutePath }
        }
        // Resolution is deferred into a provider, so the configuration is resolved only when the
        // path is queried; any resolve failure leads to null and a warning, never a thrown error.
        return project.provider {
            val cfg = project.configurations.findByName(CATALOG_CONFIG_NAME)
                ?: return@provider null
            val files = try {
                cfg.resolve()
            } catch (e: Exception) {
                project.logger.warn(
                    "LanmerelVM: could not resolve 'lanmerelAdapterCatalog' configuration (${e.message}); " +
                    "compiler plugin will use empty catalog. Standard Compose adapter calls will fail validation."
                )
                return@provider null
            }
            // Only the first existing file ending in ".bin" is used; any other resolved artifacts
            // are ignored.
            val resolved = files.firstOrNull { it.name.endsWith(".bin") && it.exists() }
            if (resolved == null) {
                project.logger.warn(
                    "LanmerelVM: 'lanmerelAdapterCatalog' resolved but no .bin artifact was returned. " +
                    "Compiler plugin will use empty catalog; standard Compose adapter calls will fail validation."
                )
                null
            } else resolved.absolutePath
        }
    }

    // ── Embedded compiler worker integration ──────────────────────────────────

    /**
     * Task group, configuration names, task names and option keys shared
     * across the plugin's tasks.
     */
    private companion object {
        const val TASK_GROUP: String = "lanmerel"
        const val CATALOG_CONFIG_NAME: String = "lanmerelAdapterCatalog"

        const val EMBEDDED_WORKER_CONFIG_NAME: String = "lanmerelEmbeddedCompilerWorker"
        const val EMBEDDED_PLUGIN_CONFIG_NAME: String = "lanmerelEmbeddedCompilerPlugins"
        const val EMBEDDED_BUNDLE_TASK_NAME: String = "lanmerelEmbeddedBundle"
        const val VALIDATE_ENTRY_POINTS_TASK_NAME: String = "lanmerelValidateEntryPoints"

        // Headless bundle-staging directory under the consuming module's
        // build tree. The `lanmerelEmbeddedBundle` task writes the bundle
        // bytes here; `lanmerelBundle` reads from this directory and copies
        // the bundle into the caller-specified `outputDir`.
        const val EMBEDDED_BUNDLE_STAGING_DIR: String = "tmp/lanmerel_embedded_output"

        // Kotlin toolchain version used for kotlin-compiler-embeddable and the
        // Compose compiler plugin on the embedded worker classpath.
        const val EMBEDDED_KOTLIN_VERSION: String = "2.0.21"

        // KGP option-key prefix the embedded compile owns. Options carrying
        // this prefix are filtered out of the forwarded compiler args.
        const val LANMEREL_PLUGIN_OPT_PREFIX: String = "plugin:dev.lanmerel.compiler:"

        // ── KSP validator integration ─────────────────────────────────────
        const val KSP_CONFIG_NAME: String = "ksp"
        const val KSP_EXTENSION_NAME: String = "ksp"
    }

    /**
     * Declares the `lanmerelEmbeddedCompilerWorker` and
     * `lanmerelEmbeddedCompilerPlugins` configurations. The worker
     * classpath carries `lanmerel-embedded-compiler` +
     * `kotlin-compiler-embeddable`; the plugin classpath carries
     * `lanmerel-compiler-plugin` and
     * `kotlin-compose-compiler-plugin-embeddable`.
     */
    private fun createEmbeddedCompilerConfigurations(project: Project) {
        val worker = project.configurations.maybeCreate(EMBEDDED_WORKER_CONFIG_NAME).apply {
            isCanBeResolved = true
            isCanBeConsumed = false
            isVisible = false
            description =
                "Classpath for the LanmerelVM embedded compile worker " +
                "(kotlin-compiler-embeddable + worker action)."
        }
        val plugins = project.configurations.maybeCreate(EMBEDDED_PLUGIN_CONFIG_NAME).apply {
            isCanBeResolved = true
            isCanBeConsumed = false
            isVisible = false
            description =
                "K2JVMCompiler plugin classpath: lanmerel-compiler-plugin (with transitive deps) + " +
                "kotlin-compose-compiler-plugin-embeddable."
        }
        // Always depend on the canonical Maven coordinates.
        val deps = project.dependencies
        worker.dependencies.add(
            deps.create("${LanmerelVersionInfo.GROUP}:lanmerel-embedded-compiler:${LanmerelVersionInfo.VERSION}")
        )
        worker.dependencies.add(
            deps.create("org.jetbrains.kotlin:kotlin-compiler-embeddable:$EMBEDDED_KOTLIN_VERSION")
        )
        plugins.dependencies.add(
            deps.create("${LanmerelVersionInfo.GROUP}:lanmerel-compiler-plugin:${LanmerelVersionInfo.VERSION}")
        )
        plugins.dependencies.add(
            deps.create("org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:$EMBEDDED_KOTLIN_VERSION")
        )
    }

    /**
     * Registers the `lanmerelEmbeddedBundle` task — the in-process
     * `K2JVMCompiler` worker that drives
     * the lanmerel-compiler-plugin and emits a signed `.ktx`
     * KBC bundle.
     *
     * Sources, compile classpath and compiler args are wired in
     * [wireEmbeddedTaskInputsFromVariantKotlinCompile], which runs at
     * `afterEvaluate` so AGP's variant Kotlin-compile task is
     * available for `dependsOn` / source-set wiring.
     */
    private fun registerEmbeddedBundleTask(project: Project, ext: LanmerelExtension) {
        val workerConfig = project.configurations.getByName(EMBEDDED_WORKER_CONFIG_NAME)
        val pluginConfig = project.configurations.getByName(EMBEDDED_PLUGIN_CONFIG_NAME)
        val catalogConfig = project.configurations.getByName(CATALOG_CONFIG_NAME)

        val stagingDirProvider = project.layout.buildDirectory.dir(EMBEDDED_BUNDLE_STAGING_DIR)

        project.tasks.register(
            EMBEDDED_BUNDLE_TASK_NAME,
            LanmerelEmbeddedKotlinCompile::class.java,
        ) {
            group = TASK_GROUP
            description =
                "Compiles @LanmerelComposable Kotlin sources to a signed .ktx KBC bundle via an " +
                "embedded K2JVMCompiler worker."
            embeddedCompilerClasspath.from(workerConfig)
            pluginClasspath.from(pluginConfig)
            adapterCatalog.from(catalogConfig)
            outputDir.set(project.layout.buildDirectory.dir("tmp/lanmerel_embedded_classes"))
            bundleStagingDir.set(stagingDirProvider)
            diagnosticsFile.set(project.layout.buildDirectory.file("tmp/lanmerel_embedded_diagnostics.json"))
            // Use a lazy provider so the option map is resolved from the
            // lanmerel DSL only when the value is actually queried.
            pluginOptions.set(project.provider {
                // get() on the staging-dir provider runs only when pluginOptions is queried, so
                // buildDirectory changes made later in configuration are still picked up.
                buildEmbeddedPluginOptions(project, ext, stagingDirProvider.get().asFile)
            })
            moduleName.set(project.provider { project.name })
            // convention() sets defaults that a later explicit set() on the task overrides.
            jvmTarget.convention("17")
            kotlinLanguageVersion.convention("2.0")
            kotlinApiVersion.convention("2.0")
            // inputs (sources, freeCompilerArgs from the variant Kotlin task)
            // are wired in `wireEmbeddedTaskInputsFromVariantKotlinCompile`
            // during `afterEvaluate` once the variant tasks exist.
        }
    }

    /**
     * Constructs the `pluginOptions` map handed to the K2JVMCompiler
     * under the `dev.lanmerel.compiler` plugin id. Values are
     * stringified.
     *
     * Empty when no capability registry file is configured.
     */
    private fun buildEmbeddedPluginOptions(
        project: Project,
        ext: LanmerelExtension,
        stagingDir: File,
    ): Map<String, String> {
        val opts = mutableMapOf<String, String>()
        // Every option, including outputDir and the catalog path, depends on a capability registry
        // file; without one the map stays empty.
        if (ext.capabilityRegistryFile.isPresent) {
            opts["capabilityRegistryPath"] = ext.capabilityRegistryFile.get().asFile.absolutePath
            // The staging directory is created as soon as the options are built, ahead of the
            // compile, so the compiler plugin has somewhere to write.
            stagingDir.mkdirs()
            opts["outputDir"] = stagingDir.absolutePath
            if (ext.bundleId.isPresent) opts["bundleId"] = ext.bundleId.get()
            if (ext.signingKeyFile.isPresent) {
                opts["signingKeyPath"] = ext.signingKeyFile.get().asFile.absolutePath
            }
            opts["debugMode"] = ext.debugMode.getOrElse(false).toString()
            // Absent values fall back to false and 0 and are written as the strings "false" and
            // "0".
            opts["minAppVersion"] = ext.minAppVersion.getOrElse(0).toString()
            // Compose-adapter catalog — points the compiler plugin at
            // adapter-catalog.bin so calls to standard Compose UI
            // composables validate against the catalog.
            resolveCatalogPath(project).orNull?.let { opts["composeAdapterCatalogPath"] = it }
        }
        return opts
    }

    /**
     * Registers the `lanmerelValidateEntryPoints` task that
     * cross-references the call-site catalog against the embedded
     * compiler's structured diagnostics. Input wiring (sources,
     * embedded compile diagnostics) is attached in
     * [wireValidateEntryPointsTaskInputs] at `afterEvaluate` time
     * once the variant Kotlin compile task exists.
     */
    private fun registerValidateEntryPointsTask(project: Project) {
        val workerConfig = project.configurations.getByName(EMBEDDED_WORKER_CONFIG_NAME)
        project.tasks.register(
            VALIDATE_ENTRY_POINTS_TASK_NAME,
            LanmerelValidateEntryPointsTask::class.java,
        ) {
            group = TASK_GROUP
            description =
                "Cross-references auto-fallback LanmerelScreen(entryPoint = …) call sites against " +
                "the embedded compiler's structured diagnostics and publishes enriched advisories " +
                "via the Gradle Problems API."
            embeddedCompilerClasspath.from(workerConfig)
            callSiteCatalogFile.set(
                project.layout.buildDirectory.file("tmp/lanmerel_entry_point_callsites.json"),
            )
            lintReportFile.set(
                project.layout.buildDirectory.file("reports/lanmerel/entry-point-advisories.txt"),
            )
            // sourceRoots + embeddedDiagnosticsFile wired in
            // `wireValidateEntryPointsTaskInputs`.
        }
    }

    /**
     * Wires
     * `lanmerelValidateEntryPoints.sourceRoots` to the variant
     * Kotlin compile's sources, points
     * `embeddedDiagnosticsFile` at
     * `lanmerelEmbeddedBundle.diagnosticsFile`, and places the
     * validator after the embedded compile in the task graph
     * via `mustRunAfter`. `finalizedBy` keeps the validator
     * running even when the embedded compile fails, so it can
     * surface advisories when the build is already broken.
     * Only applies when exporting from the app module.
     */
    private fun wireValidateEntryPointsTaskInputs(project: Project, ext: LanmerelExtension) {
        // Entry-point validation is wired only for app-module export; when it is not, the
        // validator keeps no sourceRoots or diagnostics file.
        if (!ext.exportFromAppModule.getOrElse(false)) {
            return
        }
        val variant = ext.bundleVariant.getOrElse("release")
        val capitalised = variant.replaceFirstChar { it.uppercase() }
        val kotlinTaskName = "compile${capitalised}Kotlin"
        // When the variant Kotlin task is missing, the method returns quietly and the validator
        // stays unwired; this path has no compileKotlin fallback.
        val kotlinCompileTask = project.tasks.findByName(kotlinTaskName) as? KotlinCompile
            ?: return
        val embeddedTask =
            project.tasks.findByName(EMBEDDED_BUNDLE_TASK_NAME) as? LanmerelEmbeddedKotlinCompile
                ?: return
        val validateProvider = project.tasks.named(
            VALIDATE_ENTRY_POINTS_TASK_NAME,
            LanmerelValidateEntryPointsTask::class.java,
        )
        validateProvider.configure {
            sourceRoots.from(kotlinCompileTask.sources)
            embeddedDiagnosticsFile.set(embeddedTask.diagnosticsFile)
            // The validator reads the embedded compile's diagnostics, so
            // it must run after that task when both are scheduled.
            mustRunAfter(embeddedTask)
        }
        // finalizedBy keeps the validator runnable even if the
        // embedded compile fails.
        project.tasks.named(EMBEDDED_BUNDLE_TASK_NAME).configure {
            // The validator is named here as a string, so this holds even when it is configured
            // later.
            finalizedBy(VALIDATE_ENTRY_POINTS_TASK_NAME)
        }
    }

    /**
     * Wires the embedded bundle task's *inputs* — sources,
     * compile classpath, and (best-effort) Kotlin free-compiler
     * args — from AGP's variant Kotlin-compile task. Runs at
     * `afterEvaluate` because the variant tasks
     * (`compileReleaseKotlin` / `compileDebugKotlin`) don't exist
     * until AGP has realised the variant matrix.
     *
     * Also forwards the KGP subplugin options: `KotlinCompile.pluginOptions`
     * is read reflectively and its `-P plugin:<id>:<key>=<value>`
     * arguments are appended to `extraCompilerArgs`.
     */
    private fun wireEmbeddedTaskInputsFromVariantKotlinCompile(project: Project, ext: LanmerelExtension) {
        val variant = ext.bundleVariant.getOrElse("release")
        val capitalised = variant.replaceFirstChar { it.uppercase() }
        val kotlinTaskName = "compile${capitalised}Kotlin"
        // A variant name such as "release" becomes compileReleaseKotlin; if neither that task nor
        // compileKotlin exists, the embedded task gets no inputs at all.
        val kotlinCompileTask = project.tasks.findByName(kotlinTaskName) as? KotlinCompile
            // Best-effort fallback for projects without AGP (KMP, plain JVM).
            ?: project.tasks.findByName("compileKotlin") as? KotlinCompile
            ?: return

        val embeddedTaskProvider = project.tasks.named(
            EMBEDDED_BUNDLE_TASK_NAME,
            LanmerelEmbeddedKotlinCompile::class.java,
        )
        embeddedTaskProvider.configure {
            // An explicit dependsOn is needed because the sources and libraries are copied from
            // the variant task rather than produced by it.
            dependsOn(kotlinCompileTask)
            sourceRoots.from(kotlinCompileTask.sources)
            compileClasspath.from(kotlinCompileTask.libraries)
            // Copy the user's KGP subplugin options into the embedded
            // worker's compiler args; the embedded compile runs in-process
            // and only sees what we hand it here.
            //
            // We **filter out** any `plugin:dev.lanmerel.compiler:` option the
            // user set in KGP: the embedded bundle task's own plugin options
            // are the single source of truth for those.
            extraCompilerArgs.set(kotlinCompileTask.compilerOptions.freeCompilerArgs.map { freeArgs ->
                val forwardedPluginOpts = readKgpSubpluginArgs(kotlinCompileTask)
                if (forwardedPluginOpts.isNotEmpty()) {
                    project.logger.info(
                        "LanmerelVM embedded: forwarded ${forwardedPluginOpts.size / 2} KGP subplugin " +
                        "option(s) from ${kotlinCompileTask.path} into the embedded compile."
                    )
                }
                // The lanmerel filter runs last, over both the free args and the forwarded subplugin
                // args, so a lanmerel option supplied through either route is dropped.
                filterOutLanmerelPluginOptions(freeArgs + forwardedPluginOpts)
            })
        }
    }

    /**
     * Reads the per-KGP-subplugin options (`-P plugin:<id>:<key>=<value>`
     * pairs) from [KotlinCompile] so the embedded compile's
     * `freeCompilerArgs` can reproduce them verbatim. Uses
     * [runCatching] because the property is read reflectively and
     * may not be reachable on every KGP version — if the read fails
     * we silently fall back to the empty list.
     */
    private fun readKgpSubpluginArgs(kotlinCompileTask: KotlinCompile): List<String> = runCatching {
        // The subplugin options are read by reflection, so any lookup or invoke failure lands in
        // the outer runCatching and yields an empty list instead of failing configuration.
        val method = kotlinCompileTask.javaClass.getMethod("getPluginOptions")
        val provider = method.invoke(kotlinCompileTask) as? ListProperty<out Any?>
            ?: return@runCatching emptyList()
        val optsList = provider.orNull ?: return@runCatching emptyList()
        val out = mutableListOf<String>()
        for (opts in optsList) {
            if (opts == null) continue
            // Entries without a getArguments method, or whose result is not a List, are skipped
            // one by one rather than dropping every option.
            val argsMethod = runCatching { opts.javaClass.getMethod("getArguments") }.getOrNull() ?: continue
            @Suppress("UNCHECKED_CAST")
            val args = argsMethod.invoke(opts) as? List<String> ?: continue
            for (entry in args) {
                // Each raw argument gets its own "-P" prefix so the list matches the pair layout
                // that filterOutLanmerelPluginOptions expects.
                out.add("-P")
                out.add(entry)
            }
        }
        out
    }.getOrElse { emptyList() }

    /**
     * Drops any `-P plugin:dev.lanmerel.compiler:` pair from [args].
     * See the call-site comment in
     * [wireEmbeddedTaskInputsFromVariantKotlinCompile] for the rationale.
     */
    internal fun filterOutLanmerelPluginOptions(args: List<String>): List<String> {
        val out = ArrayList<String>(args.size)
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            val next = args.getOrNull(i + 1)
            // A "-P" flag and its value form one pair, so both are skipped together; a "-P" whose
            // value lacks the prefix, or a trailing "-P" with nothing after it, is copied
            // unchanged. Example: ["-P", "plugin:dev.lanmerel.compiler:x=1", "-Xfoo"] becomes
            // ["-Xfoo"].
            if (arg == "-P" && next != null && next.startsWith(LANMEREL_PLUGIN_OPT_PREFIX)) {
                i += 2
                continue
            }
            out.add(arg)
            i += 1
        }
        return out
    }

    // ── KSP integration ───────────────────────────────────────────────────────

    /**
     * When the consuming module applies KSP (`com.google.devtools.ksp`), adds
     * the lanmerel KSP validator processor and injects the project's capability
     * registry path and Compose adapter catalog path as KSP options.
     *
     * ### Property resolution note
     * KSP extension methods (`ksp.arg(key, value)`) are not resolvable here,
     * so the `ksp` extension is looked up by name and `arg` is invoked
     * reflectively.
     */
    private fun wireKspValidator(project: Project, ext: LanmerelExtension) {
        // Both KSP hooks give up silently when no "ksp" configuration exists.
        val kspConfig = project.configurations.findByName(KSP_CONFIG_NAME)
            ?: return  // KSP applied but no ksp configuration — unusual, skip silently

        // Add the validator artifact to the KSP processor classpath.
        val validatorNotation = "${LanmerelVersionInfo.GROUP}:lanmerel-ksp-validator:${LanmerelVersionInfo.VERSION}"
        kspConfig.dependencies.add(project.dependencies.create(validatorNotation))

        // Inject KSP options once the extension is available (afterEvaluate allows
        // the `ksp { }` block in build.gradle.kts to be configured first).
        project.afterEvaluate {
            // Option 1: capability registry path (validates @LanmerelEntry annotations)
            applyKspArg(
                this,
                key   = "lanmerel.capabilityRegistryPath",
                value = ext.capabilityRegistryFile.orNull?.asFile?.absolutePath,
            )
            // Option 2: Compose adapter catalog path. The catalog is sourced
            // from :lanmerel-adapter-catalog / the published Maven artifact --
            // no `lanmerel { }` extension knob is required.
            applyKspArg(
                this,
                key   = "lanmerel.composeAdapterCatalogPath",
                value = resolveCatalogPath(this).orNull,
            )
        }
    }

    /**
     * Adds the `:lanmerel-ksp-entrypoint-codegen`
     * artifact to the consuming module's `ksp` configuration.
     * Resolves to the in-tree project-to-project dependency when
     * that project exists; falls back to the published Maven
     * coordinate otherwise.
     */
    private fun wireKspEntryPointCodegen(project: Project) {
        val kspConfig = project.configurations.findByName(KSP_CONFIG_NAME) ?: return
        val inTree = project.rootProject.findProject(":lanmerel-ksp-entrypoint-codegen")
        if (inTree != null) {
            // The in-tree project is added with its default configuration.
            kspConfig.dependencies.add(project.dependencies.create(inTree))
            return
        }
        val coord = "${LanmerelVersionInfo.GROUP}:lanmerel-ksp-entrypoint-codegen:${LanmerelVersionInfo.VERSION}"
        kspConfig.dependencies.add(project.dependencies.create(coord))
    }

    /**
     * Reflectively invokes `ksp.arg(key, value)` on the project's `ksp` extension.
     *
     * Skipped when [value] is null or the project has no `ksp` extension;
     * failures are logged at info level.
     */
    private fun applyKspArg(project: Project, key: String, value: String?) {
        // A null value adds no KSP option at all, so a missing registry or catalog never becomes
        // the text "null".
        if (value == null) return
        val kspExt = project.extensions.findByName(KSP_EXTENSION_NAME) ?: return
        val argMethod: Method? = runCatching {
            kspExt.javaClass.getMethod("arg", String::class.java, String::class.java)
        }.getOrNull()
        if (argMethod == null) {
            project.logger.info(
                "LanmerelVM: KSP extension '$KSP_EXTENSION_NAME' does not expose " +
                "arg(String, String); validator options must be passed manually " +
                "via `ksp { arg(\"$key\", \"$value\") }`."
            )
            return
        }
        // An invoke failure is logged at info level only; the build continues without that KSP
        // option.
        runCatching { argMethod.invoke(kspExt, key, value) }.onFailure { cause ->
            project.logger.info(
                "LanmerelVM: failed to set KSP option '$key' reflectively (${cause.message}). " +
                "Set it manually with `ksp { arg(\"$key\", \"$value\") }`."
            )
        }
    }
}
