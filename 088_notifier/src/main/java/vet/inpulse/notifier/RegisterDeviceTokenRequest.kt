package vet.inpulse.notifier

import kotlinx.serialization.Serializable

/** Request body for registering a device token, with an optional locale. */
@Serializable
data class RegisterDeviceTokenRequest(
    val token: String,
    val locale: String? = null,
)
