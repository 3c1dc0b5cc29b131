/*
 * Defines the fixed set of tabs for the registration area. Each tab is a singleton with its own
 * id, label resource and icon, and the shared tab behaviour is delegated to DefaultAppScreenTabs.
 * Each tab starts its screen stack with one list screen when its object is first initialized. The
 * lazily built entries list gives the tab order. The Record tab also picks the profile screen that
 * matches a record's type.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import cafe.adriel.voyager.core.screen.Screen
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.ClinicMedical
import compose.icons.fontawesomeicons.solid.Heart
import compose.icons.fontawesomeicons.solid.Paw
import compose.icons.fontawesomeicons.solid.User
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.veterinarian_icon
import zalnenex.app.generated.resources.veterinarian_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.owners.OwnerListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.AnestheticRecordProfileScreen
import vet.inpulse.app.registration.screens.records.ecg.EcgRecordProfileScreen
import vet.inpulse.app.registration.screens.records.nibp.NibpRecordProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.shared.screens.AppScreenTabs
import vet.inpulse.app.shared.screens.DefaultAppScreenTabs
import vet.inpulse.core.models.model.RecordType

/**
 * Being sealed, the five data objects below are the only tabs. Their ids run from 0 to 4 in the
 * same order as entries.
 */
sealed class RegistrationScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector,
) : AppScreenTabs by DefaultAppScreenTabs(id, label, icon) {

    companion object {
        /**
         * Lazy delays reading the subclass objects until entries is first used. This way, building
         * the companion does not depend on the order in which the tab objects are initialized.
         */
        val entries by lazy {
            listOf(
                Record,
                Patient,
                Owner,
                Veterinarian,
                Establishment,
            )
        }
    }

    data object Record : RegistrationScreenTabs(
        id = 0,
        label = Res.string.exams_text,
        icon = { FontAwesomeIcons.Solid.Heart },
    ) {
        // Runs once, on the first access to Record, so the tab's stack starts with the record list
        // as its only screen.
        init {
            updateScreensStack(listOf(RecordListScreen()))
        }

        /**
         * Get the right profile screen based on the record type
         */
        fun getProfileScreen(recordType: RecordType?, recordId: Uuid, patientId: Uuid?): Screen? {
            // For example, ECG_RECORD gives an EcgRecordProfileScreen. A null recordType, or any
            // other type, returns null, so callers must handle the case where no screen is
            // returned. patientId is passed on unchanged, even when it is null.
            return when (recordType) {
                RecordType.ANESTHETIC_RECORD -> AnestheticRecordProfileScreen(
                    recordId,
                    patientId
                )

                RecordType.NIBP_RECORD -> NibpRecordProfileScreen(recordId, patientId)
                RecordType.ECG_RECORD -> EcgRecordProfileScreen(recordId, patientId)
                else -> null
            }
        }
    }

    data object Patient : RegistrationScreenTabs(
        id = 1,
        label = Res.string.patient_text,
        icon = { FontAwesomeIcons.Solid.Paw },
    ) {
        init {
            // Passes null for both arguments, as the Owner, Veterinarian and Establishment tabs
            // also do.
            updateScreensStack(listOf(PatientListScreen(null, null)))
        }
    }

    data object Owner : RegistrationScreenTabs(
        id = 2,
        label = Res.string.owner_text,
        icon = { FontAwesomeIcons.Solid.User },
    ) {
        init {
            updateScreensStack(listOf(OwnerListScreen(null, null)))
        }
    }

    data object Veterinarian : RegistrationScreenTabs(
        id = 3,
        label = Res.string.veterinarian_text,
        icon = { vectorResource(Res.drawable.veterinarian_icon) },
    ) {
        init {
            updateScreensStack(listOf(VeterinarianListScreen(null, null)))
        }
    }

    data object Establishment : RegistrationScreenTabs(
        id = 4,
        label = Res.string.establishment_text,
        icon = { FontAwesomeIcons.Solid.ClinicMedical },
    ) {
        init {
            updateScreensStack(listOf(EstablishmentListScreen(null, null)))
        }
    }

}
