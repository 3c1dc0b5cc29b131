/*
 * Holds a serializable license entry whose name may be absent.
 */
package vet.inpulse.app.registration.screens.about

import kotlinx.serialization.Serializable

/**
 * Decoding requires url, while a missing name decodes as null.
 */
@Serializable
data class UnknownLicense(
    val name: String? = null,
    val url: String,
)
