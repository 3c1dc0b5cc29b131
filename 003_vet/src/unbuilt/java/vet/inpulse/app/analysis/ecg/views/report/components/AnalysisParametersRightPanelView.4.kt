/*
 * Builds the report panel's cells for a lazy staggered grid: a comments text area, a conclusion
 * text area and a "suggested parameters" heading with an info button. Both text areas take a
 * FocusRequester from the caller, so the caller can move focus into them. Each one writes its
 * focus state back into a MutableState flag that the caller owns. The heading's button only sets a
 * caller-owned dialog flag, and whatever reads that flag decides what is shown.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.info
import zalnenex.app.generated.resources.suggested_parameters
import zalnenex.app.generated.resources.suggested_parameters_tooltip
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.views.InpTooltipView

// Comments text area; its focus state is mirrored into isCommentsWithFocus.
@Composable
private fun LazyStaggeredGridItemScope.commentsTextArea(
    commentsFocusRequester: FocusRequester,
    matchPhrases: List<String>,
    comments: String,
    textFieldColors: TextFieldColors,
    onCommentsChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    isCommentsWithFocus: MutableState<Boolean>,
) {
    // Arguments are passed by position, so their order must match LazyReportTextAreaView's
    // parameters. PhraseUsage.COMMENTS tags which field a phrase-bank request from
    // onOpenPhraseBankRequest belongs to. hasFocus also turns the flag back to false once focus
    // leaves the field.
    LazyReportTextAreaView(
        Modifier
            .focusRequester(commentsFocusRequester)
            .onFocusChanged { isCommentsWithFocus.value = it.hasFocus },
        PhraseUsage.COMMENTS,
        matchPhrases,
        stringResource(Res.string.comments_text),
        comments,
        textFieldColors,
        onCommentsChanged,
        onOpenPhraseBankRequest,
    )
}

// Conclusion text area; its focus state is mirrored into isConclusionWithFocus.
@Composable
private fun LazyStaggeredGridItemScope.conclusionTextArea(
    conclusionFocusRequester: FocusRequester,
    matchPhrases: List<String>,
    conclusion: String,
    textFieldColors: TextFieldColors,
    onConclusionChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    isConclusionWithFocus: MutableState<Boolean>,
) {
    // This mirrors the comments area except for the PhraseUsage.CONCLUSION tag and the label.
    // Swapping the tag would send phrase-bank requests to the wrong field.
    LazyReportTextAreaView(
        Modifier
            .focusRequester(conclusionFocusRequester)
            .onFocusChanged { isConclusionWithFocus.value = it.hasFocus },
        PhraseUsage.CONCLUSION,
        matchPhrases,
        stringResource(Res.string.conclusion),
        conclusion,
        textFieldColors,
        onConclusionChanged,
        onOpenPhraseBankRequest,
    )
}

/**
 * Title row for the suggested-parameters group. It is declared on the grid item scope because it
 * relies on animateItem.
 */
@Composable
private fun LazyStaggeredGridItemScope.suggestedParametersHeading(
    showSuggestedParametersInfoDialog: MutableState<Boolean>
) {
    // animateItem makes the row animate its placement when grid items appear, disappear or move.
    Row(
        modifier = Modifier.animateItem(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(Res.string.suggested_parameters),
            style = MaterialTheme.typography.titleSmall
        )

        // The tooltip wraps only the info button, so the explanatory text attaches to the icon and
        // not to the title.
        InpTooltipView(tooltipText = stringResource(Res.string.suggested_parameters_tooltip)) {
            suggestedParametersInfoButton(showSuggestedParametersInfoDialog)
        }
    }
}

/**
 * This composable is not scoped to the grid, so it can be reused outside a grid item.
 */
@Composable
private fun suggestedParametersInfoButton(showSuggestedParametersInfoDialog: MutableState<Boolean>) {
    // The click only ever sets the flag to true, so clearing it to close the dialog happens
    // elsewhere.
    IconButton(onClick = { showSuggestedParametersInfoDialog.value = true }) {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = stringResource(Res.string.info)
        )
    }
}
