/*
 * Routes registration picker events to the anesthetic record view model. Each event updates the
 * patient, the establishment, or the veterinarian in the role the event carries.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType

internal fun AnestheticRecordProfileViewModel.handleRegistrationEvent(event: RegistrationAppEvent) {
    // Only these three event kinds change anything, and every other RegistrationAppEvent reaches
    // the else branch.
    when (event) {
        is RegistrationAppEvent.PatientPicked -> changePatient(event.id)
        is RegistrationAppEvent.EstablishmentPicked -> changeEstablishment(event.id)
        is RegistrationAppEvent.VeterinarianPicked -> when (event.type) {
            VeterinarianType.RESPONSIBLE -> changeResponsible(event.id)
            VeterinarianType.SURGEON -> changeSurgeon(event.id)
            VeterinarianType.AUXILIARY_1 -> changeAuxiliary1(event.id)
            VeterinarianType.AUXILIARY_2 -> changeAuxiliary2(event.id)
            // A requestor pick is accepted but leaves the record unchanged.
            VeterinarianType.REQUESTOR -> Unit
        }
        else -> Unit
    }
}
