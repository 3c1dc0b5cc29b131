/*
 * Internal serializable wrapper whose only field is a single data string.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class SamplingResponse(
    val data: String,
)
