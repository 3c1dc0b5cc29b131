/*
 * Carries a numeric cancel reason and a free-text comment for serialization.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.Serializable

/**
 * Property names are used as the encoded field names.
 */
@Serializable
internal data class CancelRequestDTO(
    val cancelReason: Int,
    val cancelComment: String
)
