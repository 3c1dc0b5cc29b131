/*
 * Shows one text area of an ECG analysis report that is backed by a phrase bank, editing either
 * the comments or the conclusion depending on usage. It gets the report view model (built with
 * analysisId) and the event bus from Koin, then collects the phrase list, comments and conclusion
 * as Compose state. It shows only the phrases tagged with usage, and edits go back through the
 * view model's update methods. A button opens a dialog holding the phrase list screen, which is
 * given a PhraseReceiver built from receiverId and usage.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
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
import zalnenex.app.generated.resources.open_phrase_bank
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.localWindowController
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

class PhraseBankTextFieldScreen(
    val analysisId: Uuid,
    val receiverId: Uuid,
    val usage: PhraseLabel,
) : Screen {
    @Suppress("LongMethod")
    @Composable
    override fun Content() {
        val ecgAnalysisReportConclusionViewModel: EcgAnalysisReportConclusionViewModel =
            koinInject { parametersOf(analysisId) }
        val ecgAnalysisEventBus: EcgAnalysisEventBus = koinInject()
        val windowController = localWindowController.currentOrThrow

        val phraseBankList by ecgAnalysisReportConclusionViewModel.phraseBankList.collectAsState()
        val comments by ecgAnalysisReportConclusionViewModel.comments.collectAsState()
        val conclusion by ecgAnalysisReportConclusionViewModel.conclusion.collectAsState()

        val phraseBankDialogController = rememberDialogController()

        // Keyed on analysisId, so this runs on entry and again only if the id changes. Comments
        // places the window top-end, while conclusion and telemedicine info place it centre-end.
        // This when has no else branch, so a new PhraseLabel value must be added here before it
        // compiles.
        LaunchedEffect(analysisId) {
            val startPosition = when (usage) {
                PhraseLabel.COMMENTS -> Alignment.TopEnd
                PhraseLabel.CONCLUSION, PhraseLabel.INFO_TELEMEDICINE -> Alignment.CenterEnd
            }
            windowController.updateWindowPosition(startPosition)
        }

        // Restarts only when the injected view model instance changes. It hands this screen, the
        // view model and the dialog controller to the event bus.
        LaunchedEffect(ecgAnalysisReportConclusionViewModel) {
            ecgAnalysisEventBus.phraseBankEffect(this@PhraseBankTextFieldScreen, ecgAnalysisReportConclusionViewModel, phraseBankDialogController)
        }

        val currentColors = warningColorsStyle.current

        // Only the error-state colours are overridden, so a field in error state uses the theme's
        // warning colour in place of the default error colour.
        val textAreaColors: TextFieldColors =
            OutlinedTextFieldDefaults.colors(
                errorLeadingIconColor = currentColors.warning,
                errorTrailingIconColor = currentColors.warning,
                errorLabelColor = currentColors.warning,
                errorPrefixColor = currentColors.warning,
                errorSuffixColor = currentColors.warning,
                errorBorderColor = currentColors.warning
            )

        val modifier =
            Modifier
                .fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)

        // Only V2 items carry labels. Any other item type is dropped, as is a V2 item with null
        // labels or without usage. For example, a V2 item tagged only COMMENTS appears on the
        // comments screen but not on the conclusion screen.
        val phrases = phraseBankList
                .filter { (it as? PhraseBankItem.V2)?.labels?.contains(usage) == true }
        // INFO_TELEMEDICINE falls into else and is shown with the comments label.
        val label = stringResource(
            when (usage) {
                PhraseLabel.CONCLUSION -> Res.string.conclusion
                PhraseLabel.COMMENTS -> Res.string.comments_text
                else -> Res.string.comments_text
            }
        )
        // INFO_TELEMEDICINE also shows the current comments text.
        val value = when (usage) {
            PhraseLabel.CONCLUSION -> conclusion
            PhraseLabel.COMMENTS -> comments
            else -> comments
        }
        // For INFO_TELEMEDICINE, typing is discarded, so the field keeps showing comments
        // unchanged.
        val onValueChange: (String) -> Unit = {
            when (usage) {
                PhraseLabel.COMMENTS -> ecgAnalysisReportConclusionViewModel.updateComments(it)
                PhraseLabel.CONCLUSION -> ecgAnalysisReportConclusionViewModel.updateConclusion(it)
                else -> {}
            }
        }
        PhraseBankTextAreaView(modifier, phrases, label, value, textAreaColors, onValueChange, actions = {
            InpTooltipView(text = stringResource(Res.string.open_phrase_bank)) {
                TextButton(
                    onClick = { phraseBankDialogController.openPhraseBankDialog() },
                ) { Text(stringResource(Res.string.open_phrase_bank)) }
            }
        })

        // Uses the same controller that the button and the event-bus effect receive.
        ScreenDialogWithController(phraseBankDialogController, PhraseBankListScreen(PhraseReceiver(receiverId, usage)), modifier = Modifier.fillMaxHeight().fillMaxWidth())
    }
}
