package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RegistrationId

/**
 * A cardiologist of a telemedicine center; isAdmin marks the center's administrators.
 */
@Serializable
data class IncloudCardiologistDTO(
    val id: Uuid,
    val name: String,
    val isAdmin: Boolean,
    val email: String,
    val signatureUrl: String? = null,
    val professionalRegistration: RegistrationId? = null,
)
