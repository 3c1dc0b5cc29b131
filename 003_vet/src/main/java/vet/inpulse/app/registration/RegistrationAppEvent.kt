/*
 * Defines the results a registration picker can report. Each event pairs the receiverId required
 * by AppEvent with what was chosen, which is usually the picked entity's Uuid. Because the
 * interface is sealed, a when over these events can be checked for exhaustiveness.
 */
package vet.inpulse.app.registration

import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.shared.utils.AppEvent
import vet.inpulse.core.models.model.DrugItem

sealed interface RegistrationAppEvent : AppEvent {
    data class PatientPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    data class OwnerPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    data class EstablishmentPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    /**
     * Unlike the other id events, this one also carries a VeterinarianType, so under data-class
     * equality two picks with the same receiver and id still differ by type.
     */
    data class VeterinarianPicked(
        override val receiverId: Uuid,
        val id: Uuid,
        val type: VeterinarianType
    ) : RegistrationAppEvent

    /**
     * Breed and species picks pass a request object instead of a bare id.
     */
    data class BreedPicked(override val receiverId: Uuid, val request: ChangeBreedRequest) : RegistrationAppEvent

    data class SpeciesPicked(override val receiverId: Uuid, val request: ChangeSpeciesRequest) : RegistrationAppEvent

    data class AnestheticRecordPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    data class NibpRecordPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    data class EcgRecordPicked(override val receiverId: Uuid, val id: Uuid) : RegistrationAppEvent

    /**
     * Passes the whole DrugItem rather than an id.
     */
    data class DrugItemPicked(override val receiverId: Uuid, val item: DrugItem) : RegistrationAppEvent
}
