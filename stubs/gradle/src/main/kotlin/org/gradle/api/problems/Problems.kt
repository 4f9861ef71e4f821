// Stand-in for Gradle's Problems API: each reported problem is printed as one line.
package org.gradle.api.problems

import org.gradle.api.Action
import org.gradle.api.logging.Logger

enum class Severity { ADVICE, WARNING, ERROR }

class ProblemGroup(val name: String, val displayName: String) {
    companion object {
        fun create(name: String, displayName: String) = ProblemGroup(name, displayName)
    }
}

class ProblemId(val name: String, val displayName: String, val group: ProblemGroup) {
    companion object {
        fun create(name: String, displayName: String, group: ProblemGroup) = ProblemId(name, displayName, group)
    }
}

class ProblemSpec {
    internal var level = Severity.WARNING
    internal var text = ""
    internal var location = ""

    fun severity(severity: Severity) {
        level = severity
    }

    fun details(details: String) {
        text = details
    }

    fun fileLocation(path: String) {
        location = "$path: "
    }

    fun lineInFileLocation(path: String, line: Int, column: Int) {
        location = "$path:$line:$column: "
    }
}

class ProblemReporter {
    fun report(id: ProblemId, spec: Action<ProblemSpec>) {
        val problem = ProblemSpec().apply(spec::execute)
        // Unlike Gradle, which keeps the full details with the problem, this stub prints only the
        // first line of the details and keeps nothing.
        Logger.lifecycle("Problem [${id.group.name}:${id.name}] ${problem.level}: ${problem.location}${problem.text.lineSequence().first()}")
    }
}

open class Problems {
    val reporter = ProblemReporter()
}
