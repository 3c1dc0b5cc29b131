/*
 * Draws one row of a lazy list of phrase bank items, taking the item at the given index from the
 * list passed in at construction. The class is itself a composable function of (LazyItemScope,
 * Int), so an instance can serve directly as item content. Each call looks up the item, works out
 * whether it is selected and draws the phrase view with click and long-click handling. When
 * allowed, it also places an edit button over the row's top-right corner.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Content of a single phrase row: the phrase itself plus, outside selection mode, an edit button.
@OptIn(ExperimentalFoundationApi::class)
class PhraseBankListItemContent(
    private val items: List<PhraseBankItem>,
    private val isInSelectionMode: Boolean,
    private val selectedIds: Set<String>,
    private val onLongClick: ((PhraseBankItem) -> Unit)?,
    private val onClick: (PhraseBankItem) -> Unit,
    private val keyword: String,
    private val onEditClick: ((PhraseBankItem) -> Unit)?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // An id counts as selected only in selection mode, so ids left in selectedIds outside that
        // mode show no highlight.
        val isSelected = isInSelectionMode && selectedIds.contains(item.id)

        Box {
            PhraseBankItemView(
                modifier = with(scope) {
                    // animateItem and fillParentMaxWidth exist only on LazyItemScope, hence the
                    // with(scope) block; the remaining modifiers chain onto its result.
                    Modifier.Companion.animateItem().fillParentMaxWidth()
                }.heightIn(
                    min = 55.dp,
                    max = 150.dp
                ).clip(
                    MaterialTheme.shapes.medium
                ).combinedClickable(
                    onLongClick = if (onLongClick == null) null else {
                        // A null onLongClick passes null through, so the row gets no long-click
                        // action. Each lambda is remembered per callback and item, so it is reused
                        // across recompositions until either one changes.
                        remember(onLongClick, item) { { onLongClick(item) } }
                    },
                    onClick = remember(onClick, item) { { onClick(item) } }
                ).padding(
                    horizontal = 16.dp,
                    vertical = 8.dp
                ),
                item = item,
                keyword = keyword,
                isSelected = isSelected
            )

            // The edit button appears only when an edit callback exists and selection mode is off.
            if (onEditClick != null && !isInSelectionMode) {
                // Being declared after the item view inside the Box, it is drawn on top of the
                // row.
                IconButton(
                    onClick = remember(onEditClick, item) { { onEditClick(item) } },
                    modifier = Modifier.Companion.align(Alignment.Companion.TopEnd)
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null
                    )
                }
            }
        }
    }

}
