/*
 * Lets the user edit the comments and conclusion text of an ECG analysis report, using a view
 * model resolved through Koin for the given analysisId. Both text areas read their text from the
 * view model's state flows and send each edit back through updateComments or updateConclusion, so
 * the shown text always comes from the view model. Each area can ask for a phrase bank. That
 * request sets a saveable flag, which shows a dialog holding its own Voyager Navigator rooted at
 * PhraseBankListScreen. The dialog closes on a dismiss request or once its navigator's stack is
 * empty.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.views.shared.ReportTextAreaView
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.utils.DialogScreenScaffold
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * analysisId picks the view model instance through Koin parameters, while receiverId is only
 * handed to the PhraseReceiver of each phrase bank dialog.
 */
class CommentsAndConclusionScreen(
    val analysisId: Uuid,
    val receiverId: Uuid
) : Screen {

    @Composable
    override fun Content() {
        // parametersOf passes analysisId to the Koin definition, so the conclusion view model is
        // built for this analysis.
        val viewModel = koinInject<EcgAnalysisReportConclusionViewModel> { parametersOf(analysisId) }

        // Each requester is attached to one text area through the focusRequester modifier; the two
        // focus flags below mirror hasFocus from onFocusChanged.
        val commentsFocusRequester = remember { FocusRequester() }
        val conclusionFocusRequester = remember { FocusRequester() }
        var isCommentsWithFocus by remember { mutableStateOf(false) }
        var isConclusionWithFocus by remember { mutableStateOf(false) }

        // rememberSaveable keeps an open dialog open across saved-state restoration, whereas the
        // focus flags above use plain remember and start as false again.
        var openConclusionPhraseBankDialog by rememberSaveable { mutableStateOf(false) }
        var openCommentsPhraseBankDialog by rememberSaveable { mutableStateOf(false) }

        // collectAsState recomposes this screen on every emission, which is how typed text and
        // inserted phrases reach the fields.
        val phraseBankList by viewModel.phraseBankList.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()

        // Maps every error colour slot of the outlined fields to the theme's warning colour, so a
        // field in error state is drawn in warning tones.
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            errorBorderColor = warningColorsStyle.current.warning,
            errorLeadingIconColor = warningColorsStyle.current.warning,
            errorTrailingIconColor = warningColorsStyle.current.warning,
            errorLabelColor = warningColorsStyle.current.warning,
            errorPrefixColor = warningColorsStyle.current.warning,
            errorSuffixColor = warningColorsStyle.current.warning
        )

        // currentOrThrow throws if no window controller was provided higher in the composition.
        val windowController = LocalWindowController.currentOrThrow

        // Keyed on analysisId, which is a val of this screen, so the window repositioning runs
        // once when the content enters composition.
        LaunchedEffect(analysisId) {
            updateWindowPositionTopEnd(windowController)
        }

        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The phrase bank callback branches on the usage it receives, so the dialog that
                // opens follows that value rather than which field raised it.
                ReportTextAreaView(
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(commentsFocusRequester)
                        .onFocusChanged { isCommentsWithFocus = it.hasFocus },
                    PhraseUsage.COMMENTS,
                    phraseBankList,
                    stringResource(Res.string.comments_text),
                    comments,
                    textFieldColors,
                    viewModel::updateComments,
                    { phraseUsage ->
                        when (phraseUsage) {
                            PhraseUsage.COMMENTS -> { openCommentsPhraseBankDialog = true }
                            PhraseUsage.CONCLUSION -> { openConclusionPhraseBankDialog = true }
                        }
                    }
                )

                // Mirrors the comments area, but it is bound to the conclusion flow and
                // updateConclusion and is tagged PhraseUsage.CONCLUSION.
                ReportTextAreaView(
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(conclusionFocusRequester)
                        .onFocusChanged { isConclusionWithFocus = it.hasFocus },
                    PhraseUsage.CONCLUSION,
                    phraseBankList,
                    stringResource(Res.string.conclusion),
                    conclusion,
                    textFieldColors,
                    viewModel::updateConclusion,
                    { phraseUsage ->
                        when (phraseUsage) {
                            PhraseUsage.COMMENTS -> { openCommentsPhraseBankDialog = true }
                            PhraseUsage.CONCLUSION -> { openConclusionPhraseBankDialog = true }
                        }
                    }
                )
            }
        }

        // Composed after the Surface and outside it, so the dialog overlays the form; both flags
        // are independent, and each one controls only its own dialog.
        if (openCommentsPhraseBankDialog) {
            DialogScreenScaffold(
                onDismissRequest = { openCommentsPhraseBankDialog = false }
            ) {
                // This Navigator has its own back stack, separate from any outer navigator, so
                // popping inside the phrase bank never leaves this screen.
                Navigator(
                    PhraseBankListScreen(
                        receiver = PhraseReceiver(
                            receiverId = receiverId,
                            usage = PhraseLabel.COMMENTS
                        )
                    )
                ) { navigator ->
                    // Close the dialog once the phrase bank navigator has no screens left
                    if (navigator.lastItemOrNull == null) {
                        // Writing the flag during composition schedules a recomposition in which
                        // this dialog is no longer composed.
                        openCommentsPhraseBankDialog = false
                    } else {
                        // Renders the top screen of the nested phrase bank stack.
                        CurrentScreen()
                    }
                }
            }
        }

        // Opened only through the phrase bank callback when it reports PhraseUsage.CONCLUSION.
        if (openConclusionPhraseBankDialog) {
            DialogScreenScaffold(
                onDismissRequest = { openConclusionPhraseBankDialog = false }
            ) {
                // Same pattern as the comments dialog, but the receiver carries
                // PhraseLabel.CONCLUSION so chosen phrases are routed to the conclusion field
                // under the same receiverId.
                Navigator(
                    PhraseBankListScreen(
                        receiver = PhraseReceiver(
                            receiverId = receiverId,
                            usage = PhraseLabel.CONCLUSION
                        )
                    )
                ) { navigator ->
                    if (navigator.lastItemOrNull == null) {
                        // Empty nested stack closes the conclusion dialog, as it does for
                        // comments.
                        openConclusionPhraseBankDialog = false
                    } else {
                        // Renders the top screen of the conclusion phrase bank stack.
                        CurrentScreen()
                    }
                }
            }
        }
    }

}
