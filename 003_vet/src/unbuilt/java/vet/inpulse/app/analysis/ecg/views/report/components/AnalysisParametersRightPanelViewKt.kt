/*
 * Adapts the shared report text area for lazy staggered grid cells, passing the phrase-bank data
 * and both callbacks through unchanged so the parent grid keeps ownership of the text state.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.views.shared.ReportTextAreaView
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Places a report text area inside a lazy staggered grid item with full width and a fixed height.
@Composable
private fun LazyStaggeredGridItemScope.LazyReportTextAreaView(
    modifier: Modifier,
    phraseUsage: PhraseUsage,
    matchPhrases: List<PhraseBankItem> = emptyList(),
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
) {
    // The caller's modifier comes first, and the fixed sizing and animateItem follow it.
    // animateItem exists only on LazyStaggeredGridItemScope, which is why this is an extension on
    // that scope. It animates the cell when grid items are added, removed or reordered.
    ReportTextAreaView(
        modifier = modifier
            .fillMaxWidth()
            .height(148.dp)
            .animateItem(),
        onOpenPhraseBankRequest = onOpenPhraseBankRequest,
        phraseUsage = phraseUsage,
        matchPhrases = matchPhrases,
        label = label,
        value = value,
        textFieldColors = textFieldColors,
        onValueChange = onValueChanged,
    )
}
