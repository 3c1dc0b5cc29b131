/*
 * Turns each patient registration notification into its localized message text, resolved from the
 * generated string resources.
 */
package vet.inpulse.app.registration.screens.patients

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_patient
import zalnenex.app.generated.resources.failed_to_load_breed_on_change_breed
import zalnenex.app.generated.resources.failed_to_load_owner_on_change_owner
import zalnenex.app.generated.resources.failed_to_load_patient
import zalnenex.app.generated.resources.failed_to_load_species_on_change_species
import zalnenex.app.generated.resources.failed_to_save_patient
import zalnenex.app.generated.resources.patient_saved
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.patients.PatientRegistrationNotification

/**
 * Logger tagged with this screen's name, private to this file.
 */
private val logger = registrationLogModule.getLogger("PatientProfileScreen")

@Suppress("CyclomaticComplexMethod")
private suspend fun PatientRegistrationNotification.getMessage(): String {
    // The when is an expression with no else branch, so it compiles only while every notification
    // case is mapped. A new case breaks the build until a string is added here.
    val stringResource = when (this) {
        PatientRegistrationNotification.FailedToLoadPatient -> Res.string.failed_to_load_patient
        PatientRegistrationNotification.FailedToSavePatient -> Res.string.failed_to_save_patient
        PatientRegistrationNotification.FailedToDeletePatient -> Res.string.failed_to_delete_patient
        // The owner, species and breed load failures map to messages tied to changing that field,
        // not to generic load errors.
        PatientRegistrationNotification.FailedToLoadOwner -> Res.string.failed_to_load_owner_on_change_owner
        PatientRegistrationNotification.FailedToLoadSpecies -> Res.string.failed_to_load_species_on_change_species
        PatientRegistrationNotification.FailedToLoadBreed -> Res.string.failed_to_load_breed_on_change_breed
        PatientRegistrationNotification.PatientSaved -> Res.string.patient_saved
    }
    // For example, PatientSaved selects patient_saved, and getString returns its text for the
    // current locale.
    return getString(stringResource)
}
