// Stand-in for Gradle's configurations and dependencies; modules resolve with their POM dependencies from
// the local Maven repository, offline.
package org.gradle.api.artifacts

import java.io.File
import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.RepositoryException
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.repository.LocalRepository
import org.eclipse.aether.resolution.DependencyRequest
import org.eclipse.aether.supplier.RepositorySystemSupplier
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.FileCollection

class Configuration(val name: String) : FileCollection() {
    var isCanBeResolved = true
    var isCanBeConsumed = true
    var isVisible = true
    var description: String? = null
    val dependencies = mutableListOf<Dependency>()

    override val files: Set<File> get() = resolve()

    /**
     * Gradle refuses to resolve a configuration whose isCanBeResolved is false; this stub resolves
     * it anyway. It also resolves each dependency separately, with no version conflict resolution
     * across them.
     */
    fun resolve(): Set<File> = dependencies.flatMapTo(LinkedHashSet()) { it.resolve() }
}

class ConfigurationContainer {
    private val configurations = LinkedHashMap<String, Configuration>()

    fun maybeCreate(name: String) = configurations.getOrPut(name) { Configuration(name) }

    fun findByName(name: String) = configurations[name]

    fun getByName(name: String) = findByName(name) ?: throw GradleException("Configuration with name '$name' not found.")
}

/** A module notation ("group:name:version[:classifier][@ext]" or a map), a file collection or a project. */
class Dependency(val notation: Any) {
    internal fun resolve(): Collection<File> = when (notation) {
        is FileCollection -> notation.files
        is Project -> throw GradleException("Project dependencies are not stood in for: ${notation.name}")
        is Map<*, *> -> MavenLocal.resolve(
            DefaultArtifact(
                notation["group"].toString(), notation["name"].toString(), notation["classifier"]?.toString(),
                notation["ext"]?.toString() ?: "jar", notation["version"].toString(),
            ),
        )
        else -> {
            val (coordinates, extension) = "$notation@jar".split('@')
            val parts = coordinates.split(':')
            MavenLocal.resolve(DefaultArtifact(parts[0], parts[1], parts.getOrNull(3), extension, parts[2]))
        }
    }
}

class DependencyHandler(private val project: Project) {
    fun create(notation: Any): Dependency = notation as? Dependency ?: Dependency(notation)

    fun add(configurationName: String, notation: Any): Dependency =
        create(notation).also { project.configurations.getByName(configurationName).dependencies += it }

    /**
     * Gradle returns a project dependency here. In this stub findProject never finds a project, so
     * this always throws GradleException.
     */
    fun project(notation: Map<String, *>): Dependency = create(project.evaluationDependsOn(notation["path"].toString()))
}

private object MavenLocal {
    private val system = RepositorySystemSupplier().get()
    private val session = MavenRepositorySystemUtils.newSession().apply {
        setOffline(true)
        setSystemProperties(System.getProperties())
        // Resolution is offline and uses only this local repository, whereas Gradle would use the
        // project's declared repositories.
        val repository = System.getProperty("maven.repo.local") ?: "${System.getProperty("user.home")}/.m2/repository"
        localRepositoryManager = system.newLocalRepositoryManager(this, LocalRepository(File(repository), "simple"))
    }

    fun resolve(artifact: DefaultArtifact): List<File> = try {
        val request = CollectRequest(org.eclipse.aether.graph.Dependency(artifact, "runtime"), emptyList())
        system.resolveDependencies(session, DependencyRequest(request, null)).artifactResults.map { it.artifact.file }
    } catch (e: RepositoryException) {
        throw GradleException("Could not resolve $artifact: ${e.message}", e)
    }
}
