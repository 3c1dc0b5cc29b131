/*
 * Builds the full-screen information panel for the chat header. At the top is an app bar with a
 * close button and the PDF action. Below it is the consultation detail view. Nearly every argument
 * is forwarded unchanged to ChatHeaderDetailView. The only conversion is the birthdate: it arrives
 * as a nullable Long and stringsRepository.getDate turns it into a display string before it is
 * handed on. The composable keeps no state, and dismissal and PDF opening go back to the caller
 * through callbacks.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.informations
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatHeaderDialogContent(
    modifier: Modifier,
    stringsRepository: StringsRepository,
    patientBirthdate: Long?,
    members: List<StreamChatUserInChannel>,
    cardiologistName: String?,
    patientName: String?,
    veterinarianName: String?,
    establishmentName: String?,
    comments: String?,
    drugsDescription: String?,
    recordStart: Long?,
    patientGender: Gender?,
    patientSpecies: PatientSpecies?,
    patientOwnerName: String?,
    patientBreed: PatientBreed?,
    patientWeight: Float?,
    onDismissRequest: () -> Unit,
    canExportPdf: Boolean,
    pdfUrl: String?,
    onOpenPdfRequest: (String) -> Unit,
) {
    // The caller's modifier is applied here, then extended to fill the available size, and
    // children stack from the top, aligned to the start.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The actions slot runs in a RowScope, which is the receiver ChatHeaderOpenPdfActions is
        // declared on.
        TopAppBar(
            title = { Text(stringResource(Res.string.informations)) },
            navigationIcon = {
                IconButton(onClick = onDismissRequest) {
                    // With a null contentDescription, accessibility services get no label for this
                    // icon.
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            },
            actions = {
                ChatHeaderOpenPdfActions(canExportPdf, pdfUrl, onOpenPdfRequest)
            }
        )
        // A bare Modifier is passed, so the caller's modifier shapes only the outer Column and not
        // the detail view.
        ChatHeaderDetailView(
            modifier = Modifier,
            members = members,
            cardiologistName = cardiologistName,
            patientName = patientName,
            veterinarianName = veterinarianName,
            establishmentName = establishmentName,
            comments = comments,
            drugsDescription = drugsDescription,
            recordStart = recordStart,
            patientGender = patientGender,
            patientSpecies = patientSpecies,
            patientOwnerName = patientOwnerName,
            patientBreed = patientBreed,
            patientBirthdate = stringsRepository.getDate(patientBirthdate),
            patientWeight = patientWeight,
        )
    }
}
