/*
 * Renders one row of a phrase bank lazy list: the class holds the item list, the search keyword
 * and the callbacks, and `invoke` is called with a `LazyItemScope` and an index. The row is a
 * `Box` that layers a clickable `PhraseBankItemView` with an optional edit button.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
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

/**
 * [LazyItemScope] content for a single phrase bank item in [PhraseBankListView]'s list.
 */
internal class PhraseBankItemContent(
    private val items: List<PhraseBankItem>,
    private val onClick: (PhraseBankItem) -> Unit,
    private val keyword: String,
    private val onEditClick: ((PhraseBankItem) -> Unit)?,
) {
    /**
     * `invoke` lets an instance be called like a function; an index outside `items` throws
     * `IndexOutOfBoundsException`.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // `animateItem` and `fillParentMaxWidth` are extensions of `LazyItemScope`, so they need
        // this receiver.
        with(itemScope) {
            val phrase = items[index]

            Box {
                // `clickable` comes after `clip`, so the ripple stays inside the rounded shape,
                // and the padding added below falls inside the touch area.
                val itemPosModifier =
                    Modifier.animateItem()
                        .fillParentMaxWidth()
                        .heightIn(min = 55.dp, max = 150.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(onClick = remember(onClick, phrase) { { onClick(phrase) } })

                // Rows drawn here always pass `isSelected = false`.
                PhraseBankItemView(modifier = itemPosModifier.padding(horizontal = 16.dp, vertical = 8.dp), phraseItem = phrase, keyword = keyword, isSelected = false)

                // The button is drawn after the item, so the `Box` places it on top at the top-end
                // corner.
                if (onEditClick != null) {
                    IconButton(
                        onClick = remember(onEditClick, phrase) { { onEditClick(phrase) } },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) {
                        PhraseBankEditIcon()
                    }
                }
            }
        }
    }
}

/**
 * The pencil of the edit button drawn over a phrase.
 */
@Composable
private fun PhraseBankEditIcon() {
    Icon(Icons.Default.Edit, contentDescription = null)
}
