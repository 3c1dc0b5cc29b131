package vet.inpulse.app.registration.screens.about

import kotlinx.serialization.Serializable

/**
 * One entry of the licensee artifacts file (files/licensee/<platform>/artifacts.json): the Maven
 * coordinates, a display name, its licenses and its source repository. Entries with only SPDX or
 * only unknown licenses leave the other list empty.
 */
@Serializable
data class LibraryInfo(
    val groupId: String,
    val artifactId: String,
    val version: String,
    val name: String,
    val spdxLicenses: List<SpdxLicense> = emptyList(),
    val unknownLicenses: List<UnknownLicense> = emptyList(),
    val scm: Scm? = null,
)
