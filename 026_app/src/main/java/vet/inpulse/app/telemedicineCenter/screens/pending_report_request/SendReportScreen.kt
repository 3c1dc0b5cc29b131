/*
 * Builds a screen where the user writes, edits and sends a message for one report request. The
 * message is held in local Compose state. A cached draft fills it once, and phrases picked in a
 * separate phrase bank dialog are added to it when they arrive on the event bus. That bus is
 * filtered by the same request id. Sending publishes a SendReportMessage event on the bus and
 * closes the hosting window. Phrases come from a handler that is injected only while
 * authentication is valid.
 */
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
import androidx.compose.runtime.getValue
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
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.SendReportView
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * reportRequestId ties together the draft lookup, the event subscription, the phrase receiver
 * passed to the dialog and the event that is sent.
 */
class SendReportScreen(private val reportRequestId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val windowController = LocalWindowController.current

        val events = koinInject<EcgAnalysisEventBus>()
        val fileCache = koinInject<EcgAnalysisFileCache>()
        val authManager = koinInject<AuthenticationManager>()

        val authentication by authManager.currentAuthentication.collectAsState()
        // For any authentication other than Authentication.Valid the handler is null. The phrase
        // list then stays empty, so picked phrases cannot be matched and are dropped.
        val phraseBankHandler = (authentication as? Authentication.Valid)?.let { valid ->
            koinInject<UserPhraseBankHandler> { parametersOf(valid.id) }
        }

        // Keyed on the handler so a change of user switches to that user's phrases.
        val phraseBankPhrases by remember(phraseBankHandler) {
            phraseBankHandler?.getPhrases() ?: flowOf(emptyList())
        }.collectAsState(emptyList())
        val phraseBankDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = LocalWindowSizeClass.currentOrThrow
        // Landscape mode counts only on Android. There the phrase bank dialog takes the full
        // height (fraction 1) instead of 0.7.
        val landscapeMode = NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE
        val dialogHeightFraction = if (landscapeMode) 1f else .7f

        // A compact width makes the dialog fill the screen. Otherwise it is 600dp wide and, in
        // portrait, 70% of the available height.
        val defaultDialogModifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) Modifier.fillMaxSize()
        else Modifier.fillMaxHeight(dialogHeightFraction).width(600.dp)

        val messageState = remember { mutableStateOf("") }
        val messageFocusRequester = remember { FocusRequester() }

        // A saved draft of the message is loaded, unless it is only blank lines.
        LaunchedEffect(fileCache) {
            val draft = fileCache.loadReportMessageDraft(reportRequestId)
            // The isEmpty check keeps anything the user typed before the draft finished loading
            // from being overwritten.
            if (draft != null && draft.isNotBlank() && messageState.value.isEmpty()) {
                messageState.value = draft
            }
        }

        // A phrase picked in the phrase bank for this request is appended on its own line.
        LaunchedEffect(events) {
            // phraseBankPhrases is a delegated state, so each event reads the list current at that
            // moment rather than the list captured when the effect started.
            events.observeEvents(reportRequestId) { event ->
                if (event is EcgAnalysisAppEvent.PhrasePicked) {
                    // The dialog is closed before the lookup, so it closes even when the picked id
                    // is not in the list.
                    phraseBankDialogController.close()
                    val phraseText = phraseBankPhrases.firstOrNull { it.id == event.phraseId }?.phrase
                        ?: return@observeEvents
                    messageFocusRequester.requestFocus()
                    val currentText = messageState.value
                    // For example, current text "Rhythm regular" and phrase "No arrhythmia" give
                    // "Rhythm regular\nNo arrhythmia". An empty message gets the phrase alone,
                    // with no leading newline.
                    messageState.value = if (currentText.isEmpty()) phraseText else "$currentText\n$phraseText"
                }
            }
        }

        // The close button does nothing when there is no window controller.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.send_report),
            navigationIcon = {
                IconButton(onClick = { windowController?.close() }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            },
        )

        // Matching phrases are handed to the view for suggestions. Sending publishes the message
        // text given by the view, not necessarily the current messageState.
        SendReportView(
            modifier = Modifier.fillMaxSize(),
            message = messageState.value,
            onMessageChanged = { newMessage ->
                messageState.value = newMessage
            },
            onSendReportRequest = { message ->
                events.sendEvent(EcgAnalysisAppEvent.SendReportMessage(reportRequestId, message))
                windowController?.close()
            },
            onDismissRequest = { windowController?.close() },
            matchPhrases = phraseBankPhrases,
            onOpenPhraseBankRequest = { phraseBankDialogController.open() },
            messageFocusRequester = messageFocusRequester,
        )
        // The dialog's screen is built with a PhraseReceiver carrying this request id and the
        // INFO_TELEMEDICINE label. Turning off the platform default width lets
        // defaultDialogModifier set the dialog size.
        ScreenDialogWithController(
            controller = phraseBankDialogController,
            screen = PhraseBankListScreen(PhraseReceiver(reportRequestId, PhraseLabel.INFO_TELEMEDICINE)),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(usePlatformDefaultWidth = false),
        )
    }
}
