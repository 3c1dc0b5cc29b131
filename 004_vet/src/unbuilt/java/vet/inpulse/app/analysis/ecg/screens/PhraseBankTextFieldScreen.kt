/*
 * Shows an editor for either the comments or the conclusion of an ECG analysis report, picked by
 * `usage`, as a Voyager screen. The view model is resolved through Koin for `analysisId`, and its
 * state flows feed the text area. Edits go back through the matching update method. One dialog
 * controller is shared by the startup effect, the text area's dialog slot and the hosted
 * `PhraseBankListScreen`, so all three act on the same dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import kotlin.uuid.Uuid

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.localWindowController
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController

/**
 * `usage` drives four exhaustive `when` blocks below, so a new `PhraseUsage` value needs a branch
 * in each. `receiverId` is passed only to the phrase list's `PhraseReceiver`.
 */
class PhraseBankTextFieldScreen(
    val analysisId: Uuid,
    val receiverId: Uuid,
    val usage: PhraseUsage
) : Screen {

    @Composable
    override fun Content() {
        // The parameter makes Koin build or look up the view model for this analysis.
        val viewModel = koinInject<EcgAnalysisReportConclusionViewModel>(parameters = { parametersOf(analysisId) })
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()

        val windowController = localWindowController.currentOrThrow
        val phraseBankList by viewModel.phraseBankList.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()

        // Remembered once so the effect, the dialog slot and `ScreenDialogWithController` all hold
        // the same instance.
        val localDialogController = rememberDialogController()

        // Place the window according to the field being edited
        LaunchedEffect(analysisId) {
            // Comments sit at the top-right edge and the conclusion at the vertical center of the
            // right edge. This reruns only when `analysisId` changes.
            val position = when (usage) {
                PhraseUsage.COMMENTS -> Alignment.TopEnd
                PhraseUsage.CONCLUSION -> Alignment.CenterEnd
            }
            windowController.updateWindowPosition(position)
        }

        // Keyed on the view model, so it restarts only if Koin returns a different instance.
        LaunchedEffect(viewModel) {
            PhraseBankTextFieldScreenEffect(
                analysisEventBus = analysisEventBus,
                screen = this@PhraseBankTextFieldScreen,
                viewModel = viewModel,
                localDialogController = localDialogController
            )
        }

        // Every error slot takes the theme's warning color, so an error state draws in that color
        // instead of the default error color.
        val textFieldColors = warningColorsStyle.current.warning.run {
            OutlinedTextFieldDefaults.colors(
                errorBorderColor = this,
                errorLeadingIconColor = this,
                errorTrailingIconColor = this,
                errorLabelColor = this,
                errorPrefixColor = this,
                errorSuffixColor = this
            )
        }

        PhraseBankTextAreaView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            phraseBankList = phraseBankList,
            label = stringResource(
                when (usage) {
                    PhraseUsage.COMMENTS -> Res.string.comments_text
                    PhraseUsage.CONCLUSION -> Res.string.conclusion
                }
            ),
            text = when (usage) {
                PhraseUsage.COMMENTS -> comments
                PhraseUsage.CONCLUSION -> conclusion
            },
            colors = textFieldColors,
            onValueChange = {
                when (usage) {
                    // For example, typing in the comments editor calls only `updateComments`, and
                    // the conclusion stays as it was.
                    PhraseUsage.COMMENTS -> viewModel.updateComments(it)
                    PhraseUsage.CONCLUSION -> viewModel.updateConclusion(it)
                }
            },
            dialog = {
                PhraseBankTextFieldScreenDialog(localDialogController)
            }
        )

        // The list screen gets a receiver built from `receiverId` and `usage`, which ties the
        // phrase list to this screen and this field.
        ScreenDialogWithController(
            localDialogController,
            PhraseBankListScreen(PhraseReceiver(receiverId, usage)),
            Modifier.fillMaxHeight().fillMaxWidth()
        )
    }

}
