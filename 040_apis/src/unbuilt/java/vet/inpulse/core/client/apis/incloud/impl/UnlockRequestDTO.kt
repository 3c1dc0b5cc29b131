/*
 * Internal serializable body whose only field is the unlock reason string.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class UnlockRequestDTO(
    val unlockReason: String,
)
