/*
 * Serializable sealed error type for a removal request, holding one not-found case.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveCardiologistFromTelemedicineCenterError {
    @Serializable
    @SerialName(value = "CardiologistNotFound")
    data object CardiologistNotFound : RemoveCardiologistFromTelemedicineCenterError
}
