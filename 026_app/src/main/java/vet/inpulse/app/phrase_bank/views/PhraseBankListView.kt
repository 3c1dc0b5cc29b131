/*
 * Shows the phrase bank as a lazy column that animates toward the selected row. Each row can be
 * clicked, can optionally be long-clicked and can optionally show an edit button. The caller owns
 * all state: the selected id, the multi-selection set and the mode flag arrive as parameters, and
 * user actions only go back through the callbacks. Each row passes the search keyword on to
 * PhraseBankItemView.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * When onLongClick or onEditClick is null, rows get no long-press action or no edit button.
 */
@Composable
fun PhraseBankListView(
    modifier: Modifier = Modifier,
    selectedPhraseId: Uuid?,
    phrasesList: List<PhraseBankItem>,
    keyword: String,
    onClick: (item: PhraseBankItem) -> Unit,
    onEditClick: ((item: PhraseBankItem) -> Unit)? = null,
    selectedIds: Set<Uuid> = setOf(),
    isInSelectionMode: Boolean = false,
    onLongClick: ((phrase: PhraseBankItem) -> Unit)? = null,
) {
    // This is null when selectedPhraseId is null or not in the list; for example, an id at
    // position 3 gives 3. It always tracks selectedPhraseId, even in selection mode.
    val index: Int? =
        phrasesList.indexOfFirstOrNull { it.id == selectedPhraseId }

    LazyColumnAnimatedSelected(
        selectedIndex = index,
        modifier = modifier
    ) {
        // Keys are phrase ids, so ids must be unique in phrasesList; stable keys keep item state
        // with its phrase when the list is filtered or reordered.
        items(
            count = phrasesList.size,
            key = { phrasesList[it].id }
        ) { itemIndex ->
            val phrase = phrasesList[itemIndex]
            // In selection mode a click toggles the phrase (reported through onClick) and the
            // highlight follows selectedIds; otherwise the highlight follows selectedPhraseId.
            val isSelected = if (isInSelectionMode) phrase.id in selectedIds else phrase.id == selectedPhraseId
            Box {
                // The clip comes before combinedClickable so the ripple stays inside the medium
                // shape. The padding is appended after the clickable, so taps on the padding still
                // count. Rows are between 55 and 150 dp high.
                val itemModifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .heightIn(min = 55.dp, max = 150.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .combinedClickable(
                        onClick = { onClick(phrase) },
                        onLongClick = onLongClick?.let { { it(phrase) } },
                    )
                PhraseBankItemView(
                    modifier = itemModifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    phraseItem = phrase,
                    keyword = keyword,
                    isSelected = isSelected,
                )
                // No edit button in selection mode or without an edit handler.
                if (onEditClick != null && !isInSelectionMode) {
                    // This button is drawn after the row in the Box, so it sits on top at the
                    // top-end corner and takes taps there instead of the row.
                    IconButton(
                        onClick = { onEditClick(phrase) },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                }
            }
        }
    }
}
