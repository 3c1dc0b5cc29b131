/*
 * Draws one row of a lazy drug list for a given index. It picks a background color that marks the
 * selected drug, shows the drug's name with the search keyword highlighted, and adds a divider
 * below. The caller supplies the list, the selected id, the name formatter and the click callback,
 * and each click reports the row's DrugItem back.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.core.models.model.DrugItem

private class DrugListItemContent(
    private val items: List<DrugItem>,
    private val selectedDrugId: Int?,
    private val onClick: (DrugItem) -> Unit,
    private val getDrugName: (DrugItem) -> String,
    private val keyword: String,
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, so the list passed here has to match the item count the
        // lazy list uses.
        val drug = items[index]
        // A Single row is compared by its nested drug's id and a Combined row by its own id. A
        // null selectedDrugId or an id that doesn't match falls back to surface, so with
        // selectedDrugId 7 only the row whose relevant id is 7 gets secondaryContainer.
        val color = when (drug) {
            is DrugItem.Single -> selectedDrugId?.let {
                if (drug.drug.id == it) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surface
            }
                ?: MaterialTheme.colorScheme.surface

            is DrugItem.Combined -> selectedDrugId?.let {
                if (drug.id == it) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surface
            }
                ?: MaterialTheme.colorScheme.surface
        }

        // animateItem and fillParentMaxWidth are LazyItemScope members, so with(scope) is needed
        // to reach them.
        val modifier: Modifier = with(scope) { Modifier.animateItem().fillParentMaxWidth() }

        // clip comes before background and clickable, so both the fill and the ripple follow the
        // medium shape. padding comes after clickable, so the padded area also responds to clicks.
        Box(
            modifier = modifier
                .clip(MaterialTheme.shapes.medium)
                .background(color = color)
                .clickable {
                    onClick(drug)
                }.padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            HighlightedText(
                text = getDrugName(drug),
                highlightedText = keyword,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // The divider is drawn as a sibling of the Box, so it is not clipped, colored or
        // clickable.
        HorizontalDivider()
    }
}
