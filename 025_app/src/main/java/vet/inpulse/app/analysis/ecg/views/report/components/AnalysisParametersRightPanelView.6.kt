package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.suggested_parameters
import zalnenex.app.generated.resources.suggested_parameters_tooltip
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * Conclusion text area of the right panel, wired to the phrase bank under PhraseLabel.CONCLUSION;
 * focus changes are written back into isConclusionWithFocus.
 */
@Composable
private fun LazyStaggeredGridItemScope.conclusionItem(
    conclusionFocusRequester: FocusRequester,
    conclusion: String,
    textFieldColors: TextFieldColors,
    onConclusionChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseLabel) -> Unit,
    onDetachPhraseBankTextField: (PhraseLabel) -> Unit,
    isConclusionWithFocus: MutableState<Boolean>,
    conclusionMatchPhrasesState: State<List<PhraseBankItem.V2>>,
) {
    // Remembered with the callback as key, so the lambda handed down stays the same instance
    // across recompositions and is rebuilt only when onOpenPhraseBankRequest changes; without it
    // the text area would see a new lambda each pass.
    val onOpenRequest = remember(onOpenPhraseBankRequest) {
        { onOpenPhraseBankRequest(PhraseLabel.CONCLUSION) }
    }
    // Same keying as the open request: a new lambda only when onDetachPhraseBankTextField changes,
    // bound to the conclusion label.
    val onDetachRequest = remember(onDetachPhraseBankTextField) {
        { onDetachPhraseBankTextField(PhraseLabel.CONCLUSION) }
    }

    // The focus requester goes on before onFocusChanged, so focus moved into the field by
    // conclusionFocusRequester still reaches isConclusionWithFocus.
    LazyPhraseBankTextAreaView(
        modifier = Modifier
            .focusRequester(conclusionFocusRequester)
            .onFocusChanged { focusState ->
                onConclusionFocusChanged(
                    isConclusionWithFocus = isConclusionWithFocus,
                    focusState = focusState
                )
            },
        matchPhrases = conclusionMatchPhrases(conclusionMatchPhrasesState = conclusionMatchPhrasesState),
        label = stringResource(resource = Res.string.conclusion),
        value = conclusion,
        textFieldColors = textFieldColors,
        onValueChanged = onConclusionChanged,
        onOpenRequest = onOpenRequest,
        onDetachRequest = onDetachRequest,
    )
}

/**
 * Title row of the suggested parameters section, with a tooltip whose content drives
 * showSuggestedParametersInfoDialog.
 */
@Composable
private fun LazyStaggeredGridItemScope.suggestedParametersHeader(
    showSuggestedParametersInfoDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.animateItem(placementSpec = null, fadeOutSpec = null),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(resource = Res.string.suggested_parameters),
            style = MaterialTheme.typography.titleSmall
        )
        InpTooltipView(
            text = stringResource(resource = Res.string.suggested_parameters_tooltip)
        ) {
            showSuggestedParametersInfoDialog.suggestedParametersInfoDialog()
        }
    }
}

@Composable
private fun LazyStaggeredGridItemScope.otherParametersSection(
    showOtherParametersInfoDialog: MutableState<Boolean>,
    onOpenOtherParametersTableRequest: () -> Unit,
    shorAddCustomParameterDialog: MutableState<Boolean>
) {
    // Vertical spacing is set as well as horizontal, so wrapped rows of items keep an 8 dp gap.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        otherParametersItems(
            showOtherParametersInfoDialog = showOtherParametersInfoDialog,
            onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
            shorAddCustomParameterDialog = shorAddCustomParameterDialog,
        )
    }
}
