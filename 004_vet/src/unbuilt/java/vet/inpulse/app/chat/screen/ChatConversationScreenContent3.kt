/*
 * Renders a chat conversation screen as a column: a header with the channel members, exam and
 * patient details, then the message list below it, laid out inside the padding the caller passes
 * in. The class holds Compose state objects supplied by its creator and reads them on each
 * composition through the ChatConversationScreen helpers. User actions flow back only by writing
 * the shared MutableState fields, calling the window controller, or calling the view model. Those
 * actions are opening the center profile, opening a message's options and closing.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.app.chat.viewModels.ChatConversationViewModel
import vet.inpulse.app.chat.views.ChatConversationView
import vet.inpulse.app.chat.views.components.ChatHeaderView
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatUserInChannel
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Because it implements the composable function type (PaddingValues) -> Unit, an instance can be
 * passed wherever such a content lambda is expected. The MutableState fields are owned by the
 * creator, which observes the writes made here.
 */
internal class ChatConversationScreenContent3(
    val windowController: WindowController?,
    val lazyListState: LazyListState,
    val viewModel: ChatConversationViewModel,
    val members: State<List<StreamChatUserInChannel>>,
    val examDate: State<Long>,
    val patientSpecies: State<PatientSpecies>,
    val patientBreed: State<PatientBreed>,
    val patientName: State<String>,
    val telemedicineCenter: State<String>,
    val telemedicineCenterImage: State<String>,
    val openChatHeaderDialog: MutableState<Boolean>,
    val messages: State<List<StreamChatMessage>>,
    val openMessageOptions: MutableState<Boolean>,
    val messageClicked: MutableState<StreamChatMessage>,
    val scope: CoroutineScope,
    val focusRequester: FocusRequester,
    val textFieldValue: MutableState<TextFieldValue>,
    val editingOriginalMessage: MutableState<StreamChatMessage?>,
) : @Composable (PaddingValues, ) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues, ) {
        // When the composition local has no top bar state this safe call does nothing; otherwise
        // the properties are set again on every composition.
        localTopBarState.current?.properties(rightButton = "", auxiliary = true)
        // Padding is applied before fillMaxSize, so the column fills only the area inside the
        // insets supplied by the caller.
        Column(
            Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // onSeeCenterProfile only sets openChatHeaderDialog to true. close does nothing when
            // no window controller was given.
            ChatHeaderView(
                Modifier.fillMaxWidth(),
                members = ChatConversationScreen.getMembers(members),
                examDate = ChatConversationScreen.getExamDate(examDate),
                patientSpecies = ChatConversationScreen.getPatientSpecies(
                    patientSpecies,
                ),
                patientBreed = ChatConversationScreen.getPatientBreed(patientBreed),
                patientName = ChatConversationScreen.getPatientName(patientName),
                telemedicineCenter = ChatConversationScreen.getTelemedicineCenter(
                    telemedicineCenter,
                ),
                telemedicineCenterImage = ChatConversationScreen.getTelemedicineCenterImage(
                    telemedicineCenterImage,
                ),
                onSeeCenterProfile = { ChatConversationScreen.setOpenChatHeaderDialog(openChatHeaderDialog, true) },
                close = { if (windowController == null) Unit else windowController.close() },
            )
            // weight(1f) gives the list all the height left after the header. Tapping a message
            // sets openMessageOptions to true and stores the message in messageClicked, so whoever
            // reads both sees them together on the next recomposition. isMine defers to
            // viewModel.userIsMe for each user id.
            ChatConversationView(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                messages = ChatConversationScreen.getMessages(messages),
                lazyListState = lazyListState,
                // String callback intentionally ignored here
                { _: String -> },
                false,
                teamMembers = ChatConversationScreen.getMembers(
                    members,
                ),
                openMessageOptions = { message ->
                    ChatConversationScreen.setOpenMessageOptions(
                        openMessageOptions,
                        true,
                    )
                    ChatConversationScreen.setMessageClicked(messageClicked, message)
                },
                isMine = { userId -> viewModel.userIsMe(userId) },
                content = ChatConversationContent(
                    viewModel,
                    scope,
                    lazyListState,
                    focusRequester,
                    textFieldValue,
                    editingOriginalMessage,
                ),
            )
        }
    }

}
