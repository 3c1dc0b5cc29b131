/*
 * A serializable pair of veterinarian id and VeterinarianType, encodable with
 * kotlinx.serialization.
 */
package vet.inpulse.app.registration.screens.veterinarians

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType

@Serializable
data class VeterinarianReceiver(val id: Uuid, val type: VeterinarianType)
