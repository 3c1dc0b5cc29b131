package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.send_report
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.localWindowController
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.SendReportView
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class SendReportScreen(private val reportRequestId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val windowController = localWindowController.current

        val events = koinInject<EcgAnalysisEventBus>()

        val fileCache = koinInject<EcgAnalysisFileCache>()

        val authManager = koinInject<AuthenticationManager>()

        // The phrase bank handler is injected per authenticated user id; without valid
        // authentication there is no handler and the phrase list is empty.
        val phraseBankHandler = authManager.currentAuthentication.collectAsState().value.let {
            if(it is Authentication.Valid) {
                koinInject<UserPhraseBankHandler> { parametersOf(it.id) }
            } else {
                null
            }
        }

        // Keyed on the handler so a change of user switches to that user's phrase flow instead of
        // keeping the previous one.
        val phraseBankPhrasesState = remember(phraseBankHandler) {
            phraseBankHandler?.phrases ?: flowOf(emptyList())
        }.collectAsState(emptyList())
        val phraseBankDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = localWindowSizeClass.currentOrThrow
        // Full dialog height only for Android in landscape, where 70% of the height would leave
        // too little room.
        val landscapeMode = NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE
        val dialogHeightFraction = if(landscapeMode) 1f else .7f

        // Compact widths get a full-screen phrase bank dialog; wider windows get a fixed 600 dp
        // width at the chosen height fraction.
        val defaultDialogModifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) Modifier.fillMaxSize()
        else Modifier.fillMaxHeight(dialogHeightFraction).width(600.dp)


        val messageState = remember {
            mutableStateOf("")
        }
        val messageFocusRequester = remember { FocusRequester() }

        //load message from cache if it exists
        LaunchedEffect(fileCache) {
            fileCache.diagnosisFile?.let {
                // A cached message made only of line breaks or whitespace is skipped so the field
                // stays empty rather than showing blank lines.
                if(it.messageToVet.replace("\n", "").isBlank()) return@let
                messageState.value = it.messageToVet
            }
        }

        LaunchedEffect(events) {
            events.received.collect {
                when(it){
                    is EcgAnalysisAppEvent.PhraseSelected -> {
                        // Only events aimed at this screen instance are applied, so another open
                        // screen's phrase picks do not leak into this message.
                        it.takeIf { it.target == this@SendReportScreen }?.let { evt ->
                            phraseBankDialogController.closeAndAwait()
                            messageFocusRequester.requestFocus()

                            val currentText = messageState.value
                            if (currentText.isEmpty()) {
                                messageState.value = evt.phraseText
                            } else {
                                // A picked phrase is appended on its own line; an empty message
                                // takes the phrase alone, so the text never starts with a line
                                // break.
                                messageState.value = "$currentText\n${evt.phraseText}"
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        localTopBarState.currentOrThrow.properties(title = stringResource(Res.string.send_report), icon = {
            IconButton(onClick = { windowController?.close() },
                content = {
                    Icon(Icons.Default.Close, contentDescription = null)
                })
        })


        SendReportView(
            modifier = Modifier.fillMaxSize(),
            message = messageState.value,
            onMessageChanged = { newMessage ->
                messageState.value = newMessage
            },
            onSendReport = { message ->
                events.sendEvent(EcgAnalysisAppEvent.SendReportMessage(reportRequestId, message))
                windowController?.close()
            },
            onDiscard = { windowController?.close() },
            phraseBankEntries = phraseBankPhrasesState.value,
            onEditPhraseBank = {
                phraseBankDialogController.open()
            },
            messageFocusRequester = messageFocusRequester
        )
        ScreenDialogWithController(
            dialogController = phraseBankDialogController,
            screen = PhraseBankListScreen(PhraseReceiver(reportRequestId, PhraseLabel.INFO_TELEMEDICINE)),
            dialogModifier = defaultDialogModifier,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
    }
}
