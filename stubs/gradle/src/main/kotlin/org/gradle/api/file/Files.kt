// Stand-in for Gradle's file types: directories, files, their properties and file collections.
package org.gradle.api.file

import java.io.File
import org.gradle.api.provider.DefaultProvider
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class Directory(val asFile: File) {
    fun dir(path: String) = Directory(File(asFile, path))

    fun file(path: String) = RegularFile(File(asFile, path))
}

class RegularFile(val asFile: File)

class DirectoryProperty : Property<Directory>() {
    fun set(file: File) = set(Directory(file))

    fun dir(path: String): Provider<Directory> = map { it.dir(path) }

    fun file(path: String): Provider<RegularFile> = map { it.file(path) }
}

class RegularFileProperty : Property<RegularFile>() {
    fun set(file: File) = set(RegularFile(file))
}

class ProjectLayout(dir: File) {
    val projectDirectory = Directory(dir)
    val buildDirectory = DirectoryProperty().apply { set(File(dir, "build")) }
}

abstract class FileCollection {
    abstract val files: Set<File>

    /** Every regular file in the collection or under its directories. */
    val asFileTree: FileCollection get() = ConfigurableFileCollection().from(files.flatMap { it.walk().filter(File::isFile).toList() })
}

open class ConfigurableFileCollection : FileCollection() {
    private val items = mutableListOf<Any?>()

    /** The tasks that produce the providers in this collection. */
    internal val producers: List<TaskProvider<*>> get() = items.mapNotNull { (it as? DefaultProvider<*>)?.producer }

    override val files: Set<File> get() = items.flatMapTo(LinkedHashSet(), ::resolve)

    fun from(vararg paths: Any?) = apply { items.addAll(paths) }

    /**
     * Unlike Gradle, which resolves a relative path string against the project directory, this
     * stub resolves it against the process's working directory.
     */
    private fun resolve(item: Any?): List<File> = when (item) {
        null -> emptyList()
        is Directory -> listOf(item.asFile)
        is RegularFile -> listOf(item.asFile)
        is Provider<*> -> resolve(item.orNull)
        is FileCollection -> item.files.toList()
        is Iterable<*> -> item.flatMap(::resolve)
        else -> listOf(File(item.toString()))
    }
}
