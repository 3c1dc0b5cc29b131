/*
 * Shows an exam-information dialog for a patient inside InfoDialogScaffold, with one section for
 * the patient and one for the exam. The caller passes display-ready strings, and the dialog only
 * arranges them into labelled, icon-tagged rows. Most nullable values still get a row and are
 * shown as empty text. The surgeon and the two auxiliary names are the exception: their rows
 * appear only when the name has content. Closing the dialog is forwarded to onDismissRequest.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attribution
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.auxiliary1_text
import zalnenex.app.generated.resources.auxiliary2_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.surgeon_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InfoDialogScaffold
import vet.inpulse.app.shared.views.InfoPatientHeader
import vet.inpulse.app.shared.views.InfoRow
import vet.inpulse.app.shared.views.InfoSection
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

@Composable
fun AcquisitionPatientInfoDialogView(
    patientWeight: String?,
    patientAge: String?,
    patientName: String,
    patientOwnerName: String?,
    establishmentName: String?,
    examDateTime: String,
    responsibleVetName: String?,
    species: PatientSpecies?,
    breed: PatientBreed?,
    surgeonName: String? = null,
    auxiliary1Name: String? = null,
    auxiliary2Name: String? = null,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Joins the species and breed names, skipping any that are null or blank. For example, "Dog"
    // and "Beagle" give "Dog · Beagle", only a breed of "Beagle" gives "Beagle", and neither gives
    // an empty subtitle.
    val subtitle = listOfNotNull(
        species?.name?.takeIf { it.isNotBlank() },
        breed?.name?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    InfoDialogScaffold(
        title = stringResource(Res.string.exam_info),
        onDismissRequest = onDismissRequest,
        modifier = modifier,
    ) {
        InfoSection(title = stringResource(Res.string.patient_information)) {
            // The header icon comes from the species even when species is null, because
            // getKnowableSpeciesIcon is called on the nullable value and so takes a nullable
            // receiver.
            InfoPatientHeader(
                name = patientName,
                subtitle = subtitle,
                imageVector = species.getKnowableSpeciesIcon(),
            )
            // Age, weight and owner rows are always shown, so a missing value leaves a labelled
            // row with an empty value instead of removing the row.
            InfoRow(stringResource(Res.string.age_text), patientAge.orEmpty(), imageVector = Icons.Default.Cake)
            InfoRow(
                stringResource(Res.string.weight_text),
                patientWeight.orEmpty(),
                imageVector = Icons.Default.Balance,
            )
            InfoRow(
                stringResource(Res.string.owner_text),
                patientOwnerName.orEmpty(),
                imageVector = Icons.Default.Attribution,
            )
        }
        // This section uses the same exam_info title as the dialog itself, so the heading repeats
        // the dialog title.
        InfoSection(title = stringResource(Res.string.exam_info)) {
            InfoRow(
                stringResource(Res.string.establishment_text),
                establishmentName.orEmpty(),
                imageVector = Icons.Default.Business,
            )
            // Establishment, exam date and responsible vet always show, like the patient rows
            // above, and their order here sets the display order.
            InfoRow(
                stringResource(Res.string.date_of_exam),
                examDateTime.orEmpty(),
                imageVector = Icons.Default.CalendarMonth,
            )
            InfoRow(
                stringResource(Res.string.responsible_text),
                responsibleVetName.orEmpty(),
                imageVector = Icons.Default.Person,
            )
            // The optional staff rows are shown only when the name is neither null nor blank. A
            // name of spaces only hides the row just as null does.
            if (!surgeonName.isNullOrBlank()) {
                InfoRow(
                    stringResource(Res.string.surgeon_text),
                    surgeonName.orEmpty(),
                    imageVector = Icons.Default.Person,
                )
            }
            // The first auxiliary follows the surgeon and is filtered by the same non-blank rule.
            if (!auxiliary1Name.isNullOrBlank()) {
                InfoRow(
                    stringResource(Res.string.auxiliary1_text),
                    auxiliary1Name.orEmpty(),
                    imageVector = Icons.Default.Person,
                )
            }
            // The second auxiliary comes last and is skipped on its own, even when the first
            // auxiliary row is shown.
            if (!auxiliary2Name.isNullOrBlank()) {
                InfoRow(
                    stringResource(Res.string.auxiliary2_text),
                    auxiliary2Name.orEmpty(),
                    imageVector = Icons.Default.Person,
                )
            }
        }
    }
}
