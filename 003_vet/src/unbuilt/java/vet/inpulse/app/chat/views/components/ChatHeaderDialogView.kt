/*
 * Shows a chat's header details in a modal dialog, with a top bar above a scrollable-or-fixed
 * detail panel built by ChatHeaderDetailView. Data only flows downward: the caller's parameters go
 * straight into the detail view, except the birthdate, which is first turned into text through a
 * StringsRepository resolved from Koin. User actions leave the dialog only through the three
 * callbacks. The close button and any dismissal of the Dialog itself both call the same
 * onDismissRequest, so the caller decides whether the dialog actually disappears.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.close_chat
import zalnenex.app.generated.resources.open_chat_text
import zalnenex.app.generated.resources.open_pdf
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository

/**
 * The suppression covers this function's long signature and body. Parameters are grouped by blank
 * lines into chat state, record identity, patient data and callbacks.
 */
@Suppress("LongParameterList", "LongMethod")
@Composable
fun ChatHeaderDialogView(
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
    onDismissRequest: () -> Unit,
) {

    // A closed room maps to the locked icon together with the label that offers to open the chat.
    // An open room maps to the unlocked icon with the close label.
    val icon = if (isRoomClosed) Icons.Default.Lock else Icons.Default.LockOpen
    val contentDescription = if (isRoomClosed) stringResource(Res.string.open_chat_text) else stringResource(Res.string.close_chat)

    // koinInject resolves the repository from the Koin container during composition. Here it
    // serves only to format the nullable patientBirthdate for the detail view, so how a null
    // birthdate is rendered is up to getDate.
    val stringsRepository: StringsRepository = koinInject()

    // The Surface is capped at 550 dp tall and clipped to the theme's medium shape. The Column
    // then fills whatever space that cap allows. The caller's modifier is applied to both the
    // Surface and the Column. The TopAppBar has an empty title, so it carries only the close
    // button on the left and the optional PDF action on the right.
    Dialog(
        onDismissRequest = onDismissRequest,
        content = {
            Surface(
                modifier = modifier
                    .heightIn(max = 550.dp)
                    .clip(MaterialTheme.shapes.medium),
                content = {
                    Column(
                        modifier = modifier.fillMaxSize(),
                        content = {
                            TopAppBar(
                                title = {},
                                navigationIcon = {
                                    IconButton(
                                        onClick = onDismissRequest,
                                        content = {
                                            Icon(
                                                contentDescription = stringResource(Res.string.close),
                                                imageVector = Icons.Default.Close,
                                                modifier = Modifier.size(24.dp),
                                            )
                                        }
                                    )
                                },
                                actions = {
                                    if (canExportPdf) {
                                        // The PDF action exists only when canExportPdf is true,
                                        // but that flag is independent of pdfUrl. With
                                        // canExportPdf true and pdfUrl null, the button is still
                                        // shown and clicking it does nothing.
                                        InpTooltipView(
                                            text = stringResource(Res.string.open_pdf),
                                            content = {
                                                val onClickPdf = remember(pdfUrl, onOpenPdfRequest) {
                                                    {
                                                        // The click lambda is remembered with pdfUrl and
                                                        // onOpenPdfRequest as keys, so it is rebuilt
                                                        // whenever either changes and never fires with an
                                                        // outdated URL or callback. Because pdfUrl is a
                                                        // function parameter, the null check smart-casts it
                                                        // to String inside the branch.
                                                        if (pdfUrl != null) {
                                                            // The URL is handed to the caller unchanged. Opening
                                                            // or downloading the PDF is entirely the caller's
                                                            // job, and the dialog stays open afterwards unless
                                                            // the caller dismisses it.
                                                            onOpenPdfRequest(pdfUrl)
                                                        }
                                                    }
                                                }
                                                IconButton(
                                                    onClick = onClickPdf,
                                                    content = {
                                                        Icon(
                                                            contentDescription = stringResource(Res.string.open_pdf),
                                                            imageVector = Icons.Default.PictureAsPdf,
                                                            tint = MaterialTheme.colorScheme.primary,
                                                            modifier = Modifier.size(24.dp),
                                                        )
                                                    }
                                                )
                                            }
                                        )
                                    }
                                }
                            )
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
                                patientAnimalsSpecies = patientSpecies,
                                patientAnimalsOwnerName = patientOwnerName,
                                patientAnimalsBreed = patientBreed,
                                patientAnimalsBirthdate = stringsRepository.getDate(patientBirthdate),
                                patientAnimalsWeight = patientWeight,
                            )
                        }
                    )
                }
            )
        }
    )
}
