/*
 * Shows one text area for the comments or the conclusion of an ECG analysis, chosen by usage, plus
 * a dialog for browsing the phrase bank. A view model injected for analysisId supplies three
 * observed states: the phrase list, the comments and the conclusion. Edits go back through that
 * view model's update method for the current usage. On entry, the window is moved to the right
 * edge. The trailing list button opens a shared dialog controller, and the
 * ScreenDialogWithController at the bottom renders the phrase bank list screen whenever that
 * controller is open.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.open_phrase_bank
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import kotlin.uuid.Uuid
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * analysisId selects which view model instance Koin builds. usage picks the window side, label,
 * text, setter and phrase filter. receiverId and usage are handed together to the phrase bank list
 * screen inside a PhraseReceiver.
 */
class PhraseBankTextFieldScreen(
    val analysisId: Uuid,
    val receiverId: Uuid,
    val usage: PhraseLabel,
): Screen {
    @Composable
    override fun Content() {
        // parametersOf passes analysisId to the Koin definition, so the view model is built for
        // this analysis rather than with no arguments.
        val viewModel = koinInject<EcgAnalysisReportConclusionViewModel> { parametersOf(analysisId) }
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = LocalWindowController.currentOrThrow
        // Each collectAsState value recomposes this screen when its flow emits, so the text area
        // always shows the latest phrases and text.
        val phraseBankList by viewModel.phraseBankList.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val phraseBankDialogController = rememberDialogController()

        // Keyed on analysisId, so the window is repositioned once on entry and again only if a
        // different analysis id is composed. usage is a constructor val, so it cannot change
        // underneath the effect.
        LaunchedEffect(analysisId) {
            // This when is an expression without else, so it must list every PhraseLabel constant.
            // A new constant would stop it compiling until a window side is chosen. Comments go to
            // the top right; conclusion and telemedicine info go to the vertical centre on the
            // right.
            val alignment = when (usage) {
                PhraseLabel.COMMENTS -> Alignment.TopEnd
                PhraseLabel.CONCLUSION -> Alignment.CenterEnd
                PhraseLabel.INFO_TELEMEDICINE -> Alignment.CenterEnd
            }
            windowController.updateWindowPosition(alignment)
        }

        // Error states of the field are drawn in the warning color
        val textFieldColors = with(warningColorsStyle.current.warning) {
            OutlinedTextFieldDefaults.colors(
                errorBorderColor = this,
                errorLeadingIconColor = this,
                errorTrailingIconColor = this,
                errorLabelColor = this,
                errorPrefixColor = this,
                errorSuffixColor = this,
            )
        }

        // Only phrases tagged with this screen's usage are offered. The label, text and
        // change handler map COMMENTS and CONCLUSION to their own fields; any other label shows
        // comments but drops edits, since onValueChange does nothing for it.
        PhraseBankTextAreaView(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            matchPhrases = phraseBankList.filter { it.labels.contains(usage) },
            label = stringResource(when(usage) {
                PhraseLabel.COMMENTS -> Res.string.comments_text
                PhraseLabel.CONCLUSION -> Res.string.conclusion
                else -> Res.string.comments_text
            }),
            value = when (usage) {
                PhraseLabel.COMMENTS -> comments
                PhraseLabel.CONCLUSION -> conclusion
                else -> comments
            },
            textFieldColors = textFieldColors,
            onValueChanged = {
                when (usage) {
                    PhraseLabel.COMMENTS -> viewModel.updateComments(it)
                    PhraseLabel.CONCLUSION -> viewModel.updateConclusion(it)
                    else -> Unit
                }
            },
            trailingIcon = {
                InpTooltipView(
                    contentDescription = stringResource(Res.string.open_phrase_bank)
                ) {
                    // Clicking only opens the dialog controller; the dialog itself is declared
                    // below, outside the text area.
                    TextButton(
                        onClick = phraseBankDialogController::open,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.List,
                            contentDescription = stringResource(Res.string.open_phrase_bank)
                        )
                    }
                }
            },
            maxLines = Int.MAX_VALUE,
            markdownEnabled = usage == PhraseLabel.COMMENTS || usage == PhraseLabel.CONCLUSION,
        )

        // A new PhraseBankListScreen and PhraseReceiver are built on every recomposition from the
        // same receiverId and usage. The dialog stays hidden until phraseBankDialogController is
        // opened and fills the whole window width and height.
        ScreenDialogWithController(
            controller = phraseBankDialogController,
            screen = PhraseBankListScreen(
                PhraseReceiver(
                    receiverId = receiverId,
                    usage = usage,
                )
            ),
            modifier = Modifier.fillMaxHeight().fillMaxWidth(),
        )
    }
}
