/*
 * Shows the chat's information dialog: a titled scaffold with a close icon that reports dismissal
 * through onDismissRequest, an optional PDF action in its header, and a body that hands patient,
 * record and participant details to ChatHeaderDetailView. The patient's age is the only value
 * worked out here, formatted by a StringsRepository taken from Koin, and every other shown field
 * is passed through unchanged.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chat_info
import zalnenex.app.generated.resources.open_pdf
import zalnenex.app.generated.resources.pdf
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.InfoDialogScaffold
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

@Composable
internal fun ChatHeaderDialogView(
    modifier: Modifier = Modifier,
    members: List<StreamChatUserInChannel>,
    canCloseChat: Boolean,
    canExportPdf: Boolean,
    cardiologistName: String,
    patientName: String,
    recordStart: Long?,
    patientSpecies: PatientSpecies?,
    patientOwnerName: String?,
    patientBreed: PatientBreed?,
    veterinarianName: String,
    isRoomClosed: Boolean,
    establishmentName: String,
    comments: String,
    drugsDescription: String,
    patientGender: Gender,
    patientBirthdate: Long?,
    patientWeight: Float?,
    pdfUrl: String?,
    onCloseChatRequest: () -> Unit,
    onOpenPdfRequest: (url: String) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Resolved from Koin during composition, and used only to format the patient's age below.
    val str: StringsRepository = koinInject()
    InfoDialogScaffold(
        title = stringResource(Res.string.chat_info),
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        closeIcon = Icons.Default.Close,
        extraActions = {
            if (canExportPdf) {
                // The tooltip and button are composed only when canExportPdf is true, and the
                // tooltip and icon share the open_pdf text so both describe the same action.
                InpTooltipView(
                    contentDescription = stringResource(Res.string.open_pdf)
                ) {
                    // When pdfUrl is null a click does nothing, so the button can be shown and
                    // clickable without opening anything; otherwise the URL goes to
                    // onOpenPdfRequest as it is.
                    IconButton(
                        onClick = {
                            pdfUrl?.let(onOpenPdfRequest)
                        }
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.pdf),
                            contentDescription = stringResource(Res.string.open_pdf),
                        )
                    }
                }
            }
        }
    ) {
        // Age is measured at the record start, or now when the record has no start
        val patientAgeAtExamDate = patientBirthdate?.let {
            // Runs only when patientBirthdate is set; a null birthdate skips this call and leaves
            // patientAge null for the detail view.
            str.getAge(
                birthdate = patientBirthdate,
                refDate = recordStart ?: nowUtc(),
            )
        }
        // Gets the raw recordStart along with the age, so when a record start is set, the age
        // shown is measured at that same timestamp.
        ChatHeaderDetailView(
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
            patientAge = patientAgeAtExamDate,
            patientBreed = patientBreed,
            patientOwnerName = patientOwnerName,
            patientWeight = patientWeight,
        )
    }
}
