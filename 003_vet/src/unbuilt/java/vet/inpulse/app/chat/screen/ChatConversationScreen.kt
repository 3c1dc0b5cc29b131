/*
 * Renders the chat conversation for one channel. A screen model keyed by the channel id supplies
 * flows, which are collected into Compose state and passed to a header, a scrolling message list
 * with an input box, an optional header-details dialog and an optional message-options bottom
 * sheet. Remembered local state links these parts. A long-press records the clicked message and
 * opens the sheet. Choosing Edit loads that message into the text field and sets editingMessage,
 * so the next submit updates that message instead of sending a new one.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CopyAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.copy_text
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.edit_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.chat.viewModels.ChatConversationViewModel
import vet.inpulse.app.chat.views.ChatConversationView
import vet.inpulse.app.chat.views.components.ChatHeaderDialogView
import vet.inpulse.app.chat.views.components.ChatHeaderView
import vet.inpulse.app.chat.views.components.MessageOptionsBottomSheetView
import vet.inpulse.app.chat.views.components.UserInputTextView
import vet.inpulse.app.chat.views.components.message.Copy
import vet.inpulse.app.chat.views.components.message.Delete
import vet.inpulse.app.chat.views.components.message.Edit
import vet.inpulse.app.chat.views.components.message.MessageOptionItemState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.inp_scrollbar.rememberForeverLazyListState
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.core.models.model.Gender
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch

/**
 * channelId keys both the screen model and the list scroll state, recordId is passed only to the
 * view model, and canExportPdf is passed only to the header dialog.
 */
class ChatConversationScreen(
    val channelId: String,
    val recordId: Uuid?,
    val canExportPdf: Boolean
) : Screen {
    @Composable
    override fun Content() {
        // With tag = channelId, each channel gets its own screen model, and the factory lambda
        // runs only when no model exists yet for that tag.
        val viewmodel =
            rememberScreenModel(tag = channelId) { ChatConversationViewModel(channelId, recordId) }
        val clipboardManager = LocalClipboardManager.current
        // The State holder is kept here instead of its value, so messages.value can serve as the
        // effect key and the list data, and reading it there picks up each new emission.
        val messages = viewmodel.messagesState.collectAsState()
        val members = viewmodel.members.collectAsState().value
        viewmodel.userName.collectAsState()
        val cardiologistName = viewmodel.cardiologistName.collectAsState().value
        val veterinarianName = viewmodel.responsibleName.collectAsState().value
        val establishmentName = viewmodel.establishmentName.collectAsState().value
        val comments = viewmodel.comments.collectAsState().value
        val drugsDescription = viewmodel.drugsDescription.collectAsState().value
        val species = viewmodel.patientSpecies.collectAsState().value
        val breed = viewmodel.patientBreed.collectAsState().value
        val patientName = viewmodel.patientName.collectAsState().value
        val patientOwnerName = viewmodel.patientOwnerName.collectAsState().value
        val birthdate = viewmodel.patientBirthdate.collectAsState().value
        val telemedicineCenter = viewmodel.telemedicineCenter.collectAsState().value
        val telemedicineCenterImage = viewmodel.telemedicineCenterImage.collectAsState().value
        val weight = viewmodel.patientWeight.collectAsState().value
        val gender = viewmodel.patientGender.collectAsState().value
        val examDate = viewmodel.reportDate.collectAsState().value
        viewmodel.readUpToMessageId.collectAsState()
        val reportUrl = viewmodel.reportUrl.collectAsState().value

        // These remembered values survive recomposition and are shared by the input box, the
        // header dialog and the bottom sheet below.
        var textFieldValue by remember { mutableStateOf(TextFieldValue()) }
        var editingMessage by remember { mutableStateOf<StreamChatMessage?>(null) }
        var openMessageOptionsBottomSheet by remember { mutableStateOf(false) }
        var messageClicked: StreamChatMessage? by remember { mutableStateOf(null) }
        var openChatHeaderDialog by remember { mutableStateOf(false) }

        // The same requester goes to the input view and is used after Edit to move focus into the
        // input.
        val dummyFocusRequester = remember { FocusRequester() }

        // The hash is just the message count as text, for example 12 messages gives "12", so the
        // list state changes its hash whenever the count changes.
        val paramsHash = messages.value.size.toString()
        val coroutineScope = rememberCoroutineScope()
        val lazyListState = rememberForeverLazyListState(
            key = channelId,
            paramsHash = paramsHash
        )
        // Keyed on the message list, this effect restarts and calls scrollToLatestMessage each
        // time a new list value arrives, cancelling any scroll still running.
        LaunchedEffect(messages.value) {
            scrollToLatestMessage(lazyListState)
        }

        // Keyed on the list state object, so observeReadUpTo keeps running until
        // rememberForeverLazyListState returns a different state instance.
        LaunchedEffect(lazyListState) {
            observeReadUpTo(lazyListState, viewmodel)
        }

        // The controller may be null, and then the header's close callback does nothing.
        val windowController = LocalWindowController.current

        ScreenScaffold(
            modifier = Modifier
                .fillMaxSize(),
        ) { paddingValues ->
            val topBarState = LocalTopBarState.current
            // When no top bar state is provided, no top bar properties are set.
            if (topBarState != null) {
                topBarState.properties("", true)
            }

            // The header takes its natural height, and the conversation view's weight(1f) gives it
            // all of the remaining height.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Opening the header only sets the dialog flag, and the dialog itself is composed
                // outside the scaffold further down.
                ChatHeaderView(
                    modifier = Modifier.fillMaxWidth(),
                    members = members,
                    examDate = examDate,
                    species = species,
                    breed = breed,
                    patientName = patientName,
                    telemedicineCenter = telemedicineCenter,
                    telemedicineCenterImage = telemedicineCenterImage,
                    onOpenDialog = {
                        openChatHeaderDialog = true
                    },
                    onClose = {
                        windowController?.close()
                    }
                )

                // A long-press stores the message and opens the sheet, and ownership checks go
                // through viewmodel.userIsMe.
                ChatConversationView(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    messages = messages.value,
                    lazyListState = lazyListState,
                    onNoop = {},
                    showAvatar = false,
                    members = members,
                    onMessageLongPress = {
                        openMessageOptionsBottomSheet = true
                        messageClicked = it
                    },
                    isMine = {
                        viewmodel.userIsMe(it)
                    },
                    chatMessageInput = {
                        Surface(
                            contentColor = MaterialTheme.colorScheme.primary,
                            tonalElevation = 2.dp
                        ) {
                            // The input is enabled only while the text is not blank. On submit, it
                            // either sends a new message or updates editingMessage, and in both
                            // cases the field is cleared afterwards.
                            UserInputTextView(
                                onValueChange = { textFieldValue = it },
                                textFieldValue = textFieldValue,
                                textFieldEnabled = textFieldValue.text.isNotBlank(),
                                editingMessage = editingMessage,
                                onValueChangeFinished = {
                                    if (editingMessage == null) {
                                        // Blank text is not sent, but the scroll and the field
                                        // reset below still happen.
                                        if (textFieldValue.text.isNotBlank()) {
                                            viewmodel.sendTextMessage(textFieldValue.text)
                                        }
                                        // The callback is not a suspend function, so the scroll is
                                        // launched in the composition's coroutine scope.
                                        coroutineScope.launch {
                                            scrollToLatestMessage(lazyListState)
                                        }
                                    } else {
                                        // This branch runs only when editingMessage is non-null.
                                        // It is a delegated local var, so smart casting does not
                                        // apply and !! is needed.
                                        viewmodel.updateMessage(
                                            editingMessage!!.id,
                                            textFieldValue.text
                                        )
                                        // Clearing editingMessage puts the input back into send
                                        // mode for the next submit.
                                        editingMessage = null
                                    }
                                    textFieldValue = TextFieldValue()
                                },
                                onFinishEditing = {
                                    textFieldValue = TextFieldValue()
                                    editingMessage = null
                                },
                                focusRequester = dummyFocusRequester
                            )
                        }
                    }
                )

            }
        }

        // The handler is passed as onOpenReport so the dialog can open the report URL.
        val uriHandler = LocalUriHandler.current

        // The dialog is read-only because isEditable is false, and a null gender is shown as
        // Gender.MALE.
        if (openChatHeaderDialog) {
            ChatHeaderDialogView(
                modifier = Modifier,
                members = members,
                showPatient = true,
                canExportPdf = canExportPdf,
                cardiologistName = cardiologistName,
                patientName = patientName,
                examDate = examDate,
                species = species,
                ownerName = patientOwnerName,
                breed = breed,
                responsibleName = veterinarianName,
                isEditable = false,
                establishmentName = establishmentName,
                comments = comments,
                drugsDescription = drugsDescription,
                gender = gender ?: Gender.MALE,
                birthdate = birthdate,
                weight = weight,
                reportUrl = reportUrl,
                onExportPdf = {},
                onOpenReport = uriHandler::openUri,
                onDismiss = {
                    openChatHeaderDialog = false
                }
            )
        }

        // The sheet is shown only when a message has been clicked, that message has no deletedAt,
        // and the flag is set. Dismissing clears only the flag, so messageClicked stays set until
        // the next long-press.
        if (messageClicked != null && messageClicked?.deletedAt == null && openMessageOptionsBottomSheet) {
            MessageOptionsBottomSheetView(
                options = buildList {
                    // For the user's own messages the sheet offers Edit and possibly Delete. For
                    // other users' messages it offers only Copy.
                    if (viewmodel.userIsMe(messageClicked!!.fromId)) {
                        add(
                            MessageOptionItemState(
                                label = stringResource(Res.string.edit_text),
                                icon = Icons.Default.Edit,
                                action = Edit(editingMessage)
                            )
                        )
                        // Deleting is only offered within an hour of sending
                        if (Clock.System.now() - messageClicked!!.sentAt < 1.hours) {
                            // The age check runs when the sheet is composed, for example a message
                            // sent 59 minutes ago gets Delete and one sent 61 minutes ago does
                            // not. The list is rebuilt only on recomposition.
                            add(
                                MessageOptionItemState(
                                    label = stringResource(Res.string.delete_text),
                                    icon = Icons.Default.Delete,
                                    action = Delete(editingMessage)
                                )
                            )
                        }
                    } else {
                        // Each action object is built with editingMessage, but onAction only
                        // checks the action's type and then reads messageClicked.
                        add(
                            MessageOptionItemState(
                                label = stringResource(Res.string.copy_text),
                                icon = Icons.Default.CopyAll,
                                action = Copy(editingMessage)
                            )
                        )
                    }
                },
                onDismiss = {
                    openMessageOptionsBottomSheet = false
                },
                onAction = {
                    when (it.action) {
                        is Edit -> {
                            // Storing the clicked message switches the input into edit mode for
                            // the next submit.
                            editingMessage = messageClicked
                            openMessageOptionsBottomSheet = false
                            // The cursor is collapsed at the end of the text, for example "hello"
                            // gives TextRange(5), and a null text gives an empty field.
                            textFieldValue = TextFieldValue(editingMessage?.text ?: "", selection = TextRange((editingMessage?.text ?: "").length))
                            // Focus moves to the input field.
                            dummyFocusRequester.requestFocus()
                        }

                        is Copy -> {
                            // When the message text is null, nothing is copied and the sheet stays
                            // open.
                            messageClicked?.text?.let { text ->
                                clipboardManager.setText(text.toAnnotatedString())
                                openMessageOptionsBottomSheet = false
                            }
                        }

                        is Delete -> {
                            // After the delete request the sheet closes, and the message
                            // disappears from the sheet only once its deletedAt is set.
                            viewmodel.deleteMessage(messageClicked?.id ?: "")
                            openMessageOptionsBottomSheet = false
                        }
                    }
                }
            )
        }
    }
}
