/*
 * Draws one row of a lazy infusion list for a given index. It takes the infusion element from the
 * indexed pair, formats its start and end instants through getTimeText, and passes the dose, units
 * and continuity flag to MonitorDrugInfusionItemView. Row clicks and the view's trailing callback
 * both report the element back to the caller.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import vet.inpulse.core.models.model.DrugInfusionElement

private class MonitorDrugInfusionsListItemContent(
    private val items: List<Pair<Instant, DrugInfusionElement>>,
    private val onInfusionItemClicked: (DrugInfusionElement) -> Unit,
    private val getTimeText: (Instant) -> String,
    private val onDeleteRequest: (DrugInfusionElement) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The Instant in each pair is ignored, and the displayed times come from the element's own
        // timestamp and finalTime.
        val (_, infusionItem) = items[index]

        // clip precedes clickable so the ripple keeps the medium shape, and the padding sits
        // inside the clickable area.
        MonitorDrugInfusionItemView(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape = MaterialTheme.shapes.medium)
                .clickable {
                    onInfusionItemClicked(infusionItem)
                }.padding(horizontal = 16.dp, vertical = 8.dp),
            dosage = infusionItem.amount,
            adminTime = getTimeText(infusionItem.timestamp),
            continuousInfusion = infusionItem.continuous,
            infusionEndTime = getTimeText(infusionItem.finalTime),
            timeUnit = infusionItem.timeUnit,
            unitText = infusionItem.dosageUnit
        ) {
            onDeleteRequest(infusionItem)
        }
    }

}
