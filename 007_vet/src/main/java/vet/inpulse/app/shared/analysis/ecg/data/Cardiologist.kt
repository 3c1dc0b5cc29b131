/*
 * Holds a cardiologist's identity and name, plus an optional registration and signature link.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RegistrationId

data class Cardiologist(
    val id: Uuid,
    val name: String,
    val professionalRegistration: RegistrationId?,
    val signatureUrl: String?,
)
