/*
 * Serializable record holding a license's identifier, display name and URL.
 */
package vet.inpulse.app.registration.screens.about

import kotlinx.serialization.Serializable

@Serializable
data class SpdxLicense(val identifier: String, val name: String, val url: String)
