/*
 * Defines the registration area's five navigation tabs as a sealed set of singletons, each with a
 * fixed id, a string resource label and a composable icon. Each tab's init block passes that
 * section's list screen to updateScreensStack when the object is first initialized. The Record tab
 * can also build a profile screen for a record based on its type. The companion's entries list
 * gives all tabs in id order.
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
import zalnenex.app.generated.resources.veterinarian_icon
import zalnenex.app.generated.resources.veterinarian_text
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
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
 * Members of AppScreenTabs not declared here are forwarded to a DefaultAppScreenTabs built from
 * the same id, label and icon, so each tab object gets its own delegate.
 */
sealed class RegistrationScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector
) : AppScreenTabs by DefaultAppScreenTabs(id, label, icon) {

    data object Record : RegistrationScreenTabs(
        id = 0,
        label = Res.string.exams_text,
        icon = { FontAwesomeIcons.Solid.Heart }
    ) {

        // This runs once, on first access to Record, so the list screen is in place before any
        // navigation uses the tab.
        init {
            updateScreensStack(listOf(RecordListScreen()))
        }

        // Picks the profile screen class matching recordType, passing recordId and patientId
        // through and null as the third argument.
        fun getProfileScreen(
            recordType: RecordType?,
            recordId: Uuid,
            patientId: Uuid?
        ): Screen? {
            // A null recordType, or a type with no branch here, gives null, so callers must handle
            // having no screen to open.
            return when (recordType) {
                RecordType.ANESTHETIC_RECORD ->
                    AnestheticRecordProfileScreen(recordId, patientId, null)

                RecordType.NIBP_RECORD ->
                    NibpRecordProfileScreen(recordId, patientId, null)

                RecordType.ECG_RECORD ->
                    EcgRecordProfileScreen(recordId, patientId, null)

                else ->
                    null
            }
        }
    }

    data object Patient : RegistrationScreenTabs(
        id = 1,
        label = Res.string.patient_text,
        icon = { FontAwesomeIcons.Solid.Paw }
    ) {

        init {
            updateScreensStack(listOf(PatientListScreen(null, null)))
        }
    }

    data object Owner : RegistrationScreenTabs(
        id = 2,
        label = Res.string.owner_text,
        icon = { FontAwesomeIcons.Solid.User }
    ) {

        init {
            updateScreensStack(listOf(OwnerListScreen(null, null)))
        }
    }

    /**
     * The icon is a composable lambda so it can load the drawable with vectorResource during
     * composition, unlike the other tabs, which use FontAwesome vectors.
     */
    data object Veterinarian : RegistrationScreenTabs(
        id = 3,
        label = Res.string.veterinarian_text,
        icon = { vectorResource(Res.drawable.veterinarian_icon) }
    ) {

        init {
            updateScreensStack(listOf(VeterinarianListScreen(null, null)))
        }
    }

    data object Establishment : RegistrationScreenTabs(
        id = 4,
        label = Res.string.establishment_text,
        icon = { FontAwesomeIcons.Solid.ClinicMedical }
    ) {

        init {
            updateScreensStack(listOf(EstablishmentListScreen(null, null)))
        }
    }

    companion object {

        /**
         * The order matches ids 0 to 4. Because the list is lazy, it is built only when entries is
         * first read, and that first read also initializes each tab object and runs its init
         * block.
         */
        val entries: List<RegistrationScreenTabs> by lazy {
            listOf(
                Record,
                Patient,
                Owner,
                Veterinarian,
                Establishment
            )
        }
    }
}
