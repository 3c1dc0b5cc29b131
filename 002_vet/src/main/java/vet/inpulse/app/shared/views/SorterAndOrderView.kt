/*
 * Renders a one-row sort control with a "sort by" label, a dropdown of sorter choices and a button
 * that toggles the sort order. The composable keeps no selection of its own. The caller passes in
 * the current sorter and order and gets changes through the two callbacks, so a choice only shows
 * once the caller passes it back. The order is drawn by one sort icon whose vertical scale
 * animates between 1 and -1, so it appears flipped for ascending order.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sort_by
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder.ASCENDING
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder.DESCENDING

/**
 * Sorter may be any type; getSorterText supplies each item's dropdown label and, being composable,
 * may read string resources.
 */
@Composable
fun <Sorter> SorterAndOrderView(
    modifier: Modifier = Modifier,
    sorterList: List<Sorter>,
    selectedSorter: Sorter,
    selectedOrder: SorterOrder,
    getSorterText: @Composable (Sorter) -> String,
    onSorterChanged: (Sorter) -> Unit,
    onOrderChanged: (SorterOrder) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flips the order icon vertically for ascending order
        val iconScaleY by animateFloatAsState(
            targetValue = if (selectedOrder == ASCENDING) -1f else 1f,
            animationSpec = tween(250, easing = FastOutSlowInEasing),
            label = "",
        )

        // The colon is appended to the localized resource text rather than stored in it.
        Text(text = "${stringResource(Res.string.sort_by)}:", style = MaterialTheme.typography.bodyMedium)

        GenericListDropdownMenu(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            value = selectedSorter,
            items = sorterList,
            getItemText = getSorterText,
            onItemSelected = onSorterChanged,
        )

        // The tooltip shows the title of the current order, not the order a tap would switch to.
        InpTooltipView(contentDescription = stringResource(selectedOrder.title)) {
            // The click lambda is remembered per callback and order ordinal, so a new lambda is
            // built only when either of them changes.
            IconButton(
                onClick = remember(onOrderChanged, selectedOrder.ordinal) { {
                    // For example, ASCENDING sends DESCENDING; any other order sends ASCENDING.
                    onOrderChanged(if (selectedOrder == ASCENDING) DESCENDING else ASCENDING)
                } },
                content = { SorterAndOrderViewIcon(iconScaleY) },
            )
        }
    }
}

/**
 * Sort icon, flipped vertically through scaleY (-1 for ascending).
 */
@Composable
private fun SorterAndOrderViewIcon(iconScaleY: Float) {
    // graphicsLayer scaling only changes drawing, so the icon keeps its layout size while it
    // flips.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Sort,
        contentDescription = null,
        modifier = Modifier.graphicsLayer(scaleY = iconScaleY),
    )
}
