// Stand-in for the lanmerel compiler plugin (id dev.lanmerel.compiler): writes <outputDir>/<bundleId>.ktx listing
// the functions annotated @LanmerelComposable or @LanmerelEntryPoint, with the bundle id, minimum app version and
// debug flag, signed with HMAC-SHA256 when a signing key file is given. It does not compile to KBC: that VM
// backend is not rebuilt.
package dev.lanmerel.compiler

import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.util.kotlinFqName

private val OPTIONS = listOf(
    "capabilityRegistryPath", "outputDir", "bundleId", "signingKeyPath", "debugMode", "minAppVersion", "composeAdapterCatalogPath",
).associateWith { CompilerConfigurationKey<String>(it) }

private val ENTRY_ANNOTATIONS = setOf("LanmerelComposable", "LanmerelEntryPoint")

@OptIn(ExperimentalCompilerApi::class)
class LanmerelCommandLineProcessor : CommandLineProcessor {
    override val pluginId = "dev.lanmerel.compiler"
    override val pluginOptions = OPTIONS.keys.map { CliOption(it, "<value>", it, required = false) }

    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) =
        configuration.put(OPTIONS.getValue(option.optionName), value)
}

@OptIn(ExperimentalCompilerApi::class, UnsafeDuringIrConstructionAPI::class)
class LanmerelCompilerPluginRegistrar : CompilerPluginRegistrar() {
    override val supportsK2 = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        val option = { name: String -> configuration.get(OPTIONS.getValue(name)) }
        val outputDir = option("outputDir") ?: return
        val bundleId = option("bundleId") ?: "bundle"
        IrGenerationExtension.registerExtension(object : IrGenerationExtension {
            override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
                val entries = moduleFragment.files.flatMap { it.declarations }.filterIsInstance<IrSimpleFunction>()
                    .filter { function -> function.annotations.any { it.type.classFqName?.shortName()?.asString() in ENTRY_ANNOTATIONS } }
                val body = buildString {
                    append("bundleId: $bundleId\n")
                    append("minAppVersion: ${option("minAppVersion") ?: "0"}\n")
                    append("debug: ${option("debugMode") ?: "false"}\n")
                    entries.forEach { append("entry: ${it.kotlinFqName}\n") }
                }
                val signature = option("signingKeyPath")?.let { keyPath ->
                    val mac = Mac.getInstance("HmacSHA256")
                    mac.init(SecretKeySpec(File(keyPath).readText().trim().toByteArray(), "HmacSHA256"))
                    "signature: HmacSHA256 " + mac.doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) } + "\n"
                }
                File(outputDir, "$bundleId.ktx").apply { parentFile.mkdirs() }.writeText(body + signature.orEmpty())
            }
        })
    }
}
