/*
 * Splits a version string such as "abc-2.10" into name, major and minor at construction, throwing
 * on any other shape; toString returns the original text.
 */
package vet.inpulse.core.models.utils

import kotlinx.serialization.Serializable

@Serializable
data class SignalProcessingAlgorithmVersion(val rawVersion: String) {
    val name: String
    val major: Int
    val minor: Int

    init {
        // matchEntire needs the whole string to fit, so "abc-2.10x" throws; "abc-2.10" gives name
        // "abc", major 2, minor 10.
        val match =
            regex.matchEntire(rawVersion)
                ?: throw IllegalArgumentException(
                    "Invalid version format: $rawVersion. Expected format: Name-MajorVersion.MinorVersion",
                )
        name = match.groupValues[1]
        major = match.groupValues[2].toInt()
        minor = match.groupValues[3].toInt()
    }

    override fun toString(): String = rawVersion

    companion object {
        private val regex = Regex("(\\w+)-(\\d+)\\.(\\d+)")
    }
}
