/*
 * Shows the phrase bank as a lazy list that opens on the phrase whose id equals selectedPhraseId,
 * giving each row the search keyword and click callbacks bound to that phrase.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.phraseBank.PhraseBankItem

@Composable
fun PhraseBankListView(
    modifier: Modifier = Modifier,
    selectedPhraseId: Uuid?,
    phrasesList: List<PhraseBankItem>,
    keyword: String,
    onClick: (PhraseBankItem) -> Unit,
    onEditClick: ((PhraseBankItem) -> Unit)? = null,
) {
    // Only the predicate is remembered; the index is looked up again on every composition.
    val isSelected = remember(selectedPhraseId) {
        { item: PhraseBankItem -> item.id == selectedPhraseId }
    }
    // The position of the first phrase matching the selected id becomes the list's initial
    // selected index.
    val initialIndex = phrasesList.indexOfFirstOrNull(isSelected)
    LazyColumnAnimatedSelected(
        initialSelectedIndex = initialIndex,
        modifier = modifier,
    ) {
        // Rows are keyed by phrase id, so Compose keeps each row's state across reorders;
        // duplicate ids in phrasesList would make Compose throw.
        items(
            items = phrasesList,
            key = { it.id }
        ) { phrase ->
            PhraseBankListItem(
                phrase = phrase,
                onClick = { onClick(phrase) },
                keyword = keyword,
                onEditClick = if (onEditClick != null) {
                    { onEditClick(phrase) }
                } else {
                    null
                }
            )
        }
    }
}
