/*
 * Shows one chat channel as a Voyager screen: a header, the message list with an input field and
 * an optional emoji panel, a record details dialog and a bottom sheet of actions for a message.
 * Content gets a view model for the channel and turns each of its state flows into Compose state,
 * so the views redraw whenever the model changes. User actions go back to the model through its
 * send, update, delete and scroll calls. Remembered local state holds the input text, the message
 * being edited, the selected message and which overlays are open. Three effects keep things in
 * step: one scrolls to the newest message, one reports the read position as the list scrolls, and
 * one closes the emoji panel when the software keyboard appears.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CopyAll
import androidx.compose.material.icons.filled.Delete as DeleteIcon
import androidx.compose.material.icons.filled.Edit as EditIcon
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.copy_text
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.edit_text

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid

import kotlinx.coroutines.launch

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
import vet.inpulse.app.shared.views.ChatEmojiPanel
import vet.inpulse.app.shared.views.inp_scrollbar.rememberForeverLazyListState
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.core.models.model.Gender

/**
 * A navigable screen for one channel. recordId goes only to the view model, and canExportPdf only
 * to the record dialog.
 */
class ChatConversationScreen(
    val channelId: String,
    val recordId: Uuid?,
    val canExportPdf: Boolean,
) : Screen {

    @Composable
    override fun Content() {
        // The tag is the channel id, so each channel gets its own screen model and keeps it across
        // recompositions. The factory runs only when no model exists yet for that tag.
        val viewModel = rememberScreenModel(tag = channelId) {
            ChatConversationViewModel(
                channelId,
                recordId,
            )
        }
        val clipboardManager = LocalClipboardManager.current
        val nav = LocalNavigator.currentOrThrow

        // collectAsState with no initial value reads each flow's current value and recomposes this
        // function whenever that value changes.
        val messages by viewModel.messagesState.collectAsState()
        val members by viewModel.members.collectAsState()
        val userName by viewModel.userName.collectAsState()
        val cardiologistName by viewModel.cardiologistName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val establishmentName by viewModel.establishmentName.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val drugsDescription by viewModel.drugsDescription.collectAsState()
        val patientSpecies by viewModel.patientSpecies.collectAsState()
        val patientBreed by viewModel.patientBreed.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val patientOwnerName by viewModel.patientOwnerName.collectAsState()
        val patientBirthdate by viewModel.patientBirthdate.collectAsState()
        val telemedicineCenter by viewModel.telemedicineCenter.collectAsState()
        val telemedicineCenterImage by viewModel.telemedicineCenterImage.collectAsState()
        val patientWeight by viewModel.patientWeight.collectAsState()
        val patientGender by viewModel.patientGender.collectAsState()
        val examDate by viewModel.reportDate.collectAsState()
        // readUpTo and the header values below are only passed to views; sending, editing and
        // deleting go through view model calls instead.
        val readUpTo by viewModel.readUpToMessageId.collectAsState()
        val reportUrl by viewModel.reportUrl.collectAsState()

        // These values live only in composition: they survive recomposition but reset if Content
        // leaves composition. editingMessage set to a non-null message switches the send button
        // into update mode.
        var userInputTextFieldState: TextFieldValue by remember { mutableStateOf(TextFieldValue()) }
        var editingMessage: StreamChatMessage? by remember { mutableStateOf(null) }
        var showMessageOptionBottomSheet by remember { mutableStateOf(false) }
        var currentSelectedMessage: StreamChatMessage? by remember { mutableStateOf(null) }
        var openRecordDialog by remember { mutableStateOf(false) }

        // Emoji panel state
        var isEmojiPanelVisible by remember { mutableStateOf(false) }
        // Shared by the input field, the emoji toggle and the Edit action, so each can move focus
        // back to the text field.
        val focusRequester = remember { FocusRequester() }

        val currentMessageCount = messages.size
        val params = currentMessageCount.toString()
        // Coroutines launched here are cancelled when Content leaves composition, so a send-time
        // scroll animation stops with the screen.
        val scope = rememberCoroutineScope()
        // The list state is keyed by channel only, so loading more messages keeps the same
        // remembered state.
        val lazyListState = rememberForeverLazyListState(channelId, "")

        // Runs again each time the newest message changes, not when older pages are loaded,
        // and scrolls back to the latest message.
        LaunchedEffect(messages.lastOrNull()?.id) {
            // With 0 items nothing scrolls. With 25 items the list jumps, without animation, to
            // index 24.
            scrollToLatestMessage(lazyListState)
        }

        // snapshotFlow only emits when the first visible index actually changes, so the read
        // position is reported once per item boundary crossed, not for every scrolled pixel.
        LaunchedEffect(lazyListState) {
            // This LaunchedEffect will trigger whenever lazyListState changes,
            // which is effectively on initial composition.
            snapshotFlow { lazyListState.firstVisibleItemIndex }.collect { firstVisibleItemIndex ->
                loadMessagesForList(lazyListState, viewModel)
            }
        }

        val windowController = LocalWindowController.current
        val keyboardController = LocalSoftwareKeyboardController.current
        val density = LocalDensity.current
        // The keyboard counts as visible whenever the IME bottom inset is above zero pixels. The
        // value is read again on each recomposition, and the effect below restarts only when the
        // Boolean flips.
        val isKeyboardVisible = WindowInsets.ime.getBottom(density) > 0
        LaunchedEffect(isKeyboardVisible) {
            // Together with the emoji toggle this keeps the two from showing at once: tapping the
            // field while the panel is open brings up the keyboard, and that closes the panel.
            imeEffect(isKeyboardVisible) {
                isEmojiPanelVisible = false
            }
        }

        ScreenScaffold(
            modifier = Modifier.fillMaxSize(),
        ) {
            val topBarState = LocalTopBarState.current
            // Called with an empty title and true on each composition of the scaffold content;
            // nothing happens when no top bar state is provided.
            topBarState?.properties("", true)
            Column(modifier = Modifier.padding(it).fillMaxSize()) {
                // Tapping the header opens the record dialog. Closing first tries to pop the back
                // stack and closes the window only when this screen is the root; with no window
                // controller the close does nothing.
                ChatHeaderView(
                    modifier = Modifier.fillMaxWidth(),
                    members = members,
                    examDate = examDate,
                    patientSpecies = patientSpecies,
                    patientBreed = patientBreed,
                    patientName = patientName,
                    telemedicineCenter = telemedicineCenter,
                    telemedicineCenterPhoto = telemedicineCenterImage,
                    onHeaderRequest = { openRecordDialog = true },
                    onCloseChatRequest = {
                        if (nav.canPop) {
                            nav.pop()
                        } else {
                            windowController?.close()
                        }
                    }
                )

                // weight(1f) lets the list take all height left under the header, with the input
                // field and emoji panel supplied as a slot inside the view.
                ChatConversationView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    messages = messages,
                    lazyListState = lazyListState,
                    navigateToProfile = {},
                    isSelected = false,
                    members = members,
                    onMessageLongClickSelection = { chatMessage ->
                        showMessageOptionBottomSheet = true
                        currentSelectedMessage = chatMessage
                    },
                    userIsMe = viewModel::userIsMe,
                    userInputField = {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            shape = RoundedCornerShape(28.dp),
                            color = MaterialTheme.colorScheme.surfaceContainer,
                            contentColor = MaterialTheme.colorScheme.primary,
                            shadowElevation = 4.dp
                        ) {
                            // The send button is enabled only when the text has a non-whitespace
                            // character; "  " keeps it disabled.
                            UserInputTextView(
                                onInputTextChanged = { userInputTextFieldState = it },
                                inputText = userInputTextFieldState,
                                sendMessageEnabled = userInputTextFieldState.text.isNotBlank(),
                                editingMessage = editingMessage,
                                onSendMessageClick = {
                                    if (editingMessage == null) {
                                        // New messages are sent only when not blank, but the
                                        // scroll to the bottom is launched either way. The field
                                        // is cleared after both the send and the update path.
                                        if (userInputTextFieldState.text.isNotBlank()) {
                                            viewModel.sendTextMessage(userInputTextFieldState.text)
                                        }
                                        // Animated here, unlike the effect above, and it runs on
                                        // the current item count, before the new message may have
                                        // arrived in the list.
                                        scope.launch {
                                            scrollToLatestAfterSend(lazyListState)
                                        }
                                    } else {
                                        // In edit mode the current field text replaces the stored
                                        // text of the message being edited, and edit mode ends
                                        // right after.
                                        viewModel.updateMessage(
                                            editingMessage!!.id,
                                            userInputTextFieldState.text
                                        )
                                        editingMessage = null
                                    }
                                    userInputTextFieldState = TextFieldValue()
                                },
                                onCancelEditing = {
                                    userInputTextFieldState = TextFieldValue()
                                    editingMessage = null
                                },
                                showEmojiPicker = isEmojiPanelVisible,
                                onToggleEmojiPicker = {
                                    isEmojiPanelVisible = !isEmojiPanelVisible
                                    if (isEmojiPanelVisible) {
                                        // Opening the panel hides the keyboard. Closing it
                                        // requests focus first and then shows the keyboard, so the
                                        // keyboard comes up for the input field.
                                        keyboardController?.hide()
                                    } else {
                                        focusRequester.requestFocus()
                                        keyboardController?.show()
                                    }
                                },
                                focusRequester = focusRequester
                            )
                        }

                        // Floating panel card below input
                        if (isEmojiPanelVisible) {
                            // Shown only while the panel flag is set. It sits under the input
                            // surface, in the space the keyboard would take.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.surfaceContainer,
                                shadowElevation = 4.dp
                            ) {
                                // Replaces the current selection with the emoji and puts the
                                // cursor right after it. Both ends are clamped to the text, and
                                // min/max handle a selection dragged backwards. Example: text
                                // "abcd" with selection from 3 back to 1 gives before "a" and
                                // after "d"; a 2-unit emoji makes the cursor land at 1 + 2 = 3.
                                ChatEmojiPanel(
                                    onEmojiPicked = { emoji ->
                                        val selectionStart =
                                            userInputTextFieldState.selection.min.coerceIn(
                                                0,
                                                userInputTextFieldState.text.length
                                            )
                                        val selectionEnd =
                                            userInputTextFieldState.selection.max.coerceIn(
                                                0,
                                                userInputTextFieldState.text.length
                                            )
                                        val textBefore =
                                            userInputTextFieldState.text.substring(
                                                0,
                                                selectionStart
                                            )
                                        val textAfter =
                                            userInputTextFieldState.text.substring(selectionEnd)

                                        val newText = textBefore + emoji + textAfter
                                        val newCursorPosition =
                                            selectionStart + emoji.length

                                        userInputTextFieldState = TextFieldValue(
                                            text = newText,
                                            selection = TextRange(newCursorPosition)
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    })
            }
        }
        // Used by the dialog to open the report PDF link with the platform's URI handler.
        val localUriHandler = LocalUriHandler.current
        if (openRecordDialog) {
            // Arguments after the named members are passed by position and must stay in the
            // dialog's parameter order. A null gender is shown as Gender.UNKNOWN.
            ChatHeaderDialogView(
                modifier = Modifier,
                members = members,
                canCloseChat = false,
                canExportPdf = canExportPdf,
                cardiologistName,
                patientName,
                examDate,
                patientSpecies,
                patientOwnerName,
                patientBreed,
                responsibleName,
                false,
                establishmentName,
                comments,
                drugsDescription,
                patientGender ?: Gender.UNKNOWN,
                patientBirthdate,
                patientWeight,
                reportUrl,
                onCloseChatRequest = {},
                onOpenPdfRequest = localUriHandler::openUri
            ) {
                // The trailing lambda is the dialog's dismiss callback; clearing the flag removes
                // the dialog on the next recomposition.
                openRecordDialog = false
            }
        }

        // The sheet appears only for a selected message that has no deletion time and while the
        // flag is set. Dismissing clears only the flag, so the last selected message stays stored
        // until another long-click replaces it.
        if (currentSelectedMessage != null && currentSelectedMessage!!.deletedAt == null && showMessageOptionBottomSheet) {
            // Whether the selected message's sender is the current user decides between the
            // own-message actions and Copy.
            val isMyMessage = viewModel.userIsMe(currentSelectedMessage!!.fromId)
            // Example: a message sent 30 minutes ago gives 30m < 1h, so true; one sent 61 minutes
            // ago gives false.
            val canEditOrDelete =
                Clock.System.now() - currentSelectedMessage!!.sentAt < 1.toDuration(DurationUnit.HOURS)
            // Own messages always get Edit, and get Delete only within the hour computed above.
            // Messages from others get only Copy.
            val actions = buildList {
                if (isMyMessage) {
                    add(
                        MessageOptionItemState(
                            stringResource(Res.string.edit_text),
                            Icons.Default.EditIcon,
                            Edit(editingMessage)
                        )
                    )
                    if (canEditOrDelete) {
                        add(
                            MessageOptionItemState(
                                stringResource(Res.string.delete_text),
                                Icons.Default.DeleteIcon,
                                Delete(editingMessage)
                            )
                        )
                    }
                } else {
                    add(
                        MessageOptionItemState(
                            stringResource(Res.string.copy_text),
                            Icons.Default.CopyAll,
                            Copy(editingMessage)
                        )
                    )
                }
            }
            // Each branch of onClick hides the sheet itself; the when matches on the action type
            // carried by the chosen item.
            MessageOptionsBottomSheetView(
                actions = actions,
                onDismiss = {
                    showMessageOptionBottomSheet = false
                }, onClick = {
                    when (it.action) {
                        is Edit -> {
                            // Enters edit mode: the message text fills the field with the cursor
                            // at its end (text "Hi!" puts the cursor at 3), and focus moves to the
                            // field.
                            editingMessage = currentSelectedMessage
                            showMessageOptionBottomSheet = false
                            userInputTextFieldState = TextFieldValue(
                                text = editingMessage?.text ?: "",
                                selection = TextRange(editingMessage?.text?.length ?: 0),
                            )
                            focusRequester.requestFocus()
                        }

                        is Delete -> {
                            // Deletion is handed to the view model by message id; the sheet closes
                            // without waiting for the result.
                            viewModel.deleteMessage(currentSelectedMessage?.id ?: "")
                            showMessageOptionBottomSheet = false
                        }

                        is Copy -> {
                            // The clipboard gets the text as an annotated string, and the sheet is
                            // closed only inside this branch, that is, when the message has text.
                            currentSelectedMessage?.text?.let { text ->
                                clipboardManager.setText(text.toAnnotatedString())
                                showMessageOptionBottomSheet = false
                            }
                        }
                    }
                })
        }
    }
}

/**
 * Brings the newest message, the last item of the list, into view.
 */
private suspend fun scrollToLatestMessage(lazyListState: LazyListState) {
    // Uses the laid-out item count, so any extra rows the list view adds are counted too; with an
    // empty layout nothing happens.
    val itemCount = lazyListState.layoutInfo.totalItemsCount
    if (itemCount > 0) lazyListState.scrollToItem(itemCount - 1)
}

/**
 * After a send the list glides down to the newest message.
 */
private suspend fun scrollToLatestAfterSend(lazyListState: LazyListState) {
    // Same target as scrollToLatestMessage, but animateScrollToItem suspends until the smooth
    // scroll ends or is cancelled.
    val itemCount = lazyListState.layoutInfo.totalItemsCount
    if (itemCount > 0) lazyListState.animateScrollToItem(itemCount - 1)
}

/**
 * Tells the view model how far the list has been read: the last visible message (day headers
 * are skipped, their keys are not message ids).
 */
private fun loadMessagesForList(lazyListState: LazyListState, viewModel: ChatConversationViewModel) {
    // Only String keys that do not start with "header_" count. For visible keys "header_x", "m1",
    // "m2" it reports "m2"; if only headers are visible it returns without calling the view model.
    val lastVisibleMessageId = lazyListState.layoutInfo.visibleItemsInfo
        .lastOrNull { it.key is String && !(it.key as String).startsWith("header_") }
        ?.key as? String
        ?: return
    viewModel.onScrolledTo(lastVisibleMessageId)
}

/**
 * The software keyboard and the emoji panel share the space under the input, so the panel closes
 * when the keyboard shows.
 */
private fun imeEffect(isKeyboardVisible: Boolean, onKeyboardShown: () -> Unit) {
    // Only the change to visible is acted on; when the keyboard hides, the panel state is left
    // alone.
    if (isKeyboardVisible) onKeyboardShown()
}
