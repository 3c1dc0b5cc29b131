/*
 * Builds the per-index item body for a lazy list of dashboard info entries. The returned lambda
 * looks up the entry by index and renders it as a card wired to the caller's click handler. It
 * then adds an 8 dp wide spacer after the card.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.telemedicineCenter.views.administrative.DashboardInfo
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineDashboardInfoItem

fun ItemContent(
    items: List<TelemedicineDashboardInfoItem>,
    onClick: (DashboardInfo) -> Unit
): @Composable LazyItemScope.(Int) -> Unit
{
    return {index ->
        val item = items[index]
        // remember, keyed on onClick and item, keeps the same click lambda until either key
        // changes, so the card receives a stable parameter across recompositions.
        TelemedicineCardInfoItemView(
            label = item.dashboardInfo.title,
            content = item.value,
            subtitle = item.dashboardInfo.subtitle,
            icon = item.dashboardInfo.icon,
            onClick = remember(onClick, item) {
                {
                    onClick(item.dashboardInfo)
                }
            }
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
    }
}
