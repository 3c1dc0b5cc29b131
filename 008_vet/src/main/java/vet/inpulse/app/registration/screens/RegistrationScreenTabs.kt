/*
 * Defines the five tabs of the registration area as a sealed class whose objects each carry a
 * numeric id, a string-resource label and a composable icon. Tab behaviour is delegated to a
 * DefaultAppScreenTabs built from those same three values. Each tab object seeds its own screen
 * stack in its init block with a single root list screen, so the stack is set the first time that
 * object is initialized. The Record tab also maps a record type to that record's profile screen,
 * and private composables at the end supply the icons.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import org.jetbrains.compose.resources.vectorResource
import zalnenex.app.generated.resources.dog
import zalnenex.app.generated.resources.medical_clinic
import zalnenex.app.generated.resources.record
import zalnenex.app.generated.resources.veterinarian
import androidx.compose.ui.graphics.vector.ImageVector

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.veterinarian_text

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.StringResource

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
 * The constructor values both override the AppScreenTabs properties directly and feed the
 * DefaultAppScreenTabs delegate, which receives every other AppScreenTabs member, so both sides
 * see the same id, label and icon.
 */
sealed class RegistrationScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector,
) : AppScreenTabs by DefaultAppScreenTabs(id, label, icon) {

    companion object {
        /**
         * Built lazily so the tab objects are first touched on the first read, not while the
         * companion and sealed class are still initializing, where an eager list could capture
         * objects that are not yet ready. That first read also runs each object's init and seeds
         * its stack. The list order matches the ids 0 to 4.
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

    /**
     * Uses id 0, the first entry in the list.
     */
    data object Record :
        RegistrationScreenTabs(
            id = 0,
            label = Res.string.exams_text,
            icon = { RecordTabIcon() },
        ) {

        // The record list needs no arguments, unlike the other tabs' roots, which take a
        // preselected id and a receiver.
        init {
            val rootScreen = RecordListScreen()
            // Replaces the stack with a one-element list, so the list screen is the bottom of this
            // tab's navigation.
            updateScreensStack(listOf(rootScreen))
        }

        // Picks the profile screen matching the record type; null for unknown or missing types.
        fun getProfileScreen(
            recordType: RecordType?,
            recordId: Uuid,
            patientId: Uuid?,
        ): Screen? =
            when (recordType) {
                // No receiver waits for the record here, so the profile screen has only the ids to
                // work from when it loads.
                RecordType.ANESTHETIC_RECORD ->
                    AnestheticRecordProfileScreen(
                        recordId = recordId,
                        patientId = patientId,
                        receiverId = null,
                    )

                // Built the same way as the anesthetic case: only ids, no receiver.
                RecordType.NIBP_RECORD ->
                    NibpRecordProfileScreen(
                        recordId = recordId,
                        patientId = patientId,
                        receiverId = null,
                    )

                // Any other type, including a null recordType, reaches the else branch and yields
                // null, so callers must handle having no screen to open.
                RecordType.ECG_RECORD ->
                    EcgRecordProfileScreen(
                        recordId = recordId,
                        patientId = patientId,
                        receiverId = null,
                    )

                else -> null
            }
    }

    data object Patient :
        RegistrationScreenTabs(
            id = 1,
            label = Res.string.patient_text,
            icon = { PatientTabIcon() },
        ) {

        init {
            // Nothing is preselected and no screen waits for a pick, so the root list is the plain
            // patient list.
            val rootScreen = PatientListScreen(selectedPatientId = null, receiverId = null)
            // One root screen, as in every tab.
            updateScreensStack(listOf(rootScreen))
        }
    }

    data object Owner :
        RegistrationScreenTabs(
            id = 2,
            label = Res.string.owner_text,
            icon = { OwnerTabIcon() },
        ) {

        init {
            // No owner is preselected, so the root list shows every owner.
            val rootScreen = OwnerListScreen(selectedOwnerId = null, receiverId = null)
            updateScreensStack(listOf(rootScreen))
        }
    }

    data object Veterinarian :
        RegistrationScreenTabs(
            id = 3,
            label = Res.string.veterinarian_text,
            icon = { VeterinarianTabIcon() },
        ) {

        // This list screen names its parameter receiver rather than receiverId, but it is still
        // left null.
        init {
            // No veterinarian is preselected, so the root list shows every veterinarian.
            val rootScreen = VeterinarianListScreen(
                selectedVeterinarianId = null,
                receiver = null,
            )
            updateScreensStack(listOf(rootScreen))
        }
    }

    /**
     * Uses id 4, the last entry in the list.
     */
    data object Establishment :
        RegistrationScreenTabs(
            id = 4,
            label = Res.string.establishment_text,
            icon = { EstablishmentTabIcon() },
        ) {

        init {
            // No establishment is preselected, so the root list shows every establishment.
            val rootScreen = EstablishmentListScreen(
                selectedEstablishmentId = null,
                receiverId = null,
            )
            updateScreensStack(listOf(rootScreen))
        }
    }
}

/**
 * vectorResource loads a drawable from the generated Res, so the icon is resolved only when called
 * inside composition.
 */
@Composable
private fun RecordTabIcon(): ImageVector = vectorResource(Res.drawable.record)

@Composable
private fun PatientTabIcon(): ImageVector = vectorResource(Res.drawable.dog)

/**
 * Uses the Material Person icon instead of a generated drawable, unlike the other four tabs.
 */
@Composable
private fun OwnerTabIcon(): ImageVector = Icons.Default.Person

@Composable
private fun VeterinarianTabIcon(): ImageVector = vectorResource(Res.drawable.veterinarian)

@Composable
private fun EstablishmentTabIcon(): ImageVector = vectorResource(Res.drawable.medical_clinic)
