/*
 * Renders a telemedicine filter panel: a header row with a label and a reset button, then a
 * responsive grid of dropdown chips, each editing one kind of filter. Nothing is stored here. The
 * current filters arrive in `filters`, and every change builds a fresh set and hands it to
 * onFiltersChanged, so the caller must pass the updated set back for the chips to show it. Each
 * dropdown follows the same steps: remove the existing filter of its own kind, add a new one
 * unless the "all" choice was picked, then report the result. showCanceledFilter decides whether
 * the second chip edits block status or canceled status.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.filter_by
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineCanceledFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Each dropdown removes only filters of its own kind, so query filters and the other chips'
 * filters pass through any single change untouched.
 */
@Composable
fun TelemedicineFiltersView(
    modifier: Modifier = Modifier,
    showCanceledFilter: Boolean,
    filters: Set<TelemedicineFilter>,
    telemedicineCenters: List<IncloudTelemedicineCenterDTO>,
    onFiltersChanged: (Set<TelemedicineFilter>) -> Unit
) {
    // The first center in the list acts as the "all centers" entry. It is shown as selected when
    // no center filter exists, and choosing it removes the center filter instead of adding one.
    // With an empty list this is null, so the unfiltered dropdown has no selected value.
    val allTelemedicineCenter = telemedicineCenters.firstOrNull()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween keeps the label at the left edge and pushes the reset button to the right
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.filter_by) + ":",
                style = MaterialTheme.typography.bodyMedium,
            )
            // For example, {Query, Blocked} becomes {Query}, which resets every chip to its
            // default choice.
            TextButton(
                // Clears every filter except the text query ones
                onClick = {
                    onFiltersChanged(
                        filters.filterIsInstance<TelemedicineFilter.Query>().toSet()
                    )
                },
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(
                    horizontal = 8.dp,
                    vertical = 4.dp
                ),
            ) {
            }
        }
        // Adaptive(170.dp) fits as many columns of at least 170dp as the width allows. A 400dp
        // panel gets two columns, since three would need 3×170 + 2×8 = 526dp; a panel narrower
        // than 348dp stacks the chips in one column.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The center chip shows the first ByTelemedicineCenter filter found in the set, or
                // the first list entry when there is none. getItemName gives an empty label to a
                // null item or a center without a name.
                InpFilterChipView(
                    dropdownContent = {
                        val center = filters.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>().firstOrNull()
                        val selectedCenter: IncloudTelemedicineCenterDTO? = center?.telemedicineCenter
                        GenericListDropdownMenu(
                            Modifier.fillMaxWidth(),
                            Modifier.weight(1f),
                            textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            values = telemedicineCenters,
                            selectedValue = selectedCenter ?: allTelemedicineCenter,
                            onSelectedValueChange = {
                                val newFilters = filters
                                    .filterNot { it is TelemedicineFilter.ByTelemedicineCenter }
                                    .toMutableSet()
                                if (it != null && it != allTelemedicineCenter) {
                                    // This is reached only for a real center that is not the first
                                    // list entry. The old center filter was already removed, so
                                    // the set holds at most one. For example, picking center B
                                    // while A was filtered yields {…, ByTelemedicineCenter(B)}.
                                    newFilters.add(TelemedicineFilter.ByTelemedicineCenter(
                                        telemedicineCenter = it
                                    ))
                                }
                                onFiltersChanged(newFilters)
                            },
                            getItemName = { it?.name ?: ""},
                        )
                    },
                    leadingIcon = { },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                )
            }
            // Exactly one status chip is shown: the block chip when showCanceledFilter is false,
            // and the canceled chip in its place otherwise.
            if (!showCanceledFilter) {
                item {
                    // When the set has no Blocked filter, this chip shows
                    // TelemedicineBlockFilter.ALL. The entries of that enum, labelled by their
                    // title resources, are the choices.
                    InpFilterChipView(
                        dropdownContent = {
                            val blocked = filters.filterIsInstance<TelemedicineFilter.Blocked>().firstOrNull()
                            val selectedBlockStatus = blocked?.blockStatus ?: TelemedicineBlockFilter.ALL
                            GenericListDropdownMenu(
                                Modifier.fillMaxWidth(),
                                Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                values = TelemedicineBlockFilter.entries,
                                selectedValue = selectedBlockStatus,
                                onSelectedValueChange = {
                                    val newFilters = filters
                                        .filterNot { it is TelemedicineFilter.Blocked }
                                        .toMutableSet()
                                    if (it != TelemedicineBlockFilter.ALL) {
                                        // Picking ALL leaves no Blocked filter in the set, so an
                                        // absent filter and ALL mean the same state. Any other
                                        // choice replaces the earlier Blocked filter.
                                        newFilters.add(TelemedicineFilter.Blocked(
                                            blockStatus = it
                                        ))
                                    }
                                    onFiltersChanged(newFilters)
                                },
                                getItemName = { stringResource(it.title) },
                            )
                        },
                        leadingIcon = { },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                    )
                }
            } else {
                item {
                    // This mirrors the block chip with TelemedicineCanceledFilter. Its filter type
                    // also keeps the chosen status in a field named blockStatus, and ALL is the
                    // default when no Canceled filter exists.
                    InpFilterChipView(
                        dropdownContent = {
                            val canceled = filters.filterIsInstance<TelemedicineFilter.Canceled>().firstOrNull()
                            val selectedStatus = canceled?.blockStatus ?: TelemedicineCanceledFilter.ALL
                            GenericListDropdownMenu(
                                Modifier.fillMaxWidth(),
                                Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                values = TelemedicineCanceledFilter.entries,
                                selectedValue = selectedStatus,
                                onSelectedValueChange = {
                                    val newFilters = filters
                                        .filterNot { it is TelemedicineFilter.Canceled }
                                        .toMutableSet()
                                    if (it != TelemedicineCanceledFilter.ALL) {
                                        // As with the block chip, choosing ALL drops the Canceled
                                        // filter entirely, and any other choice replaces the
                                        // earlier one.
                                        newFilters.add(TelemedicineFilter.Canceled(
                                            blockStatus = it
                                        ))
                                    }
                                    onFiltersChanged(newFilters)
                                },
                                getItemName = { stringResource(it.title) },
                            )
                        },
                        leadingIcon = { },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                    )
                }
            }
        }
    }
}
