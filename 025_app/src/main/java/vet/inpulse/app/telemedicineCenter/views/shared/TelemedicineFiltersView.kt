/*
 * Renders the filter bar for a telemedicine list as Compose UI: a header with a clear button, then
 * a staggered grid of filter chips. Nothing is stored here. Every chip reads its current selection
 * from the `filters` set and reports a complete replacement set through `onFiltersChanged`, so the
 * caller must feed that set back in as `filters` for the UI to change. Each chip follows the same
 * path: drop every filter of its own type from the set, then add a new one unless the user picked
 * the "no filter" option. The opening and closing flags decide which chips appear and whether the
 * status chip filters by block state or by cancellation.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.filter_by
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineCanceledFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Stateless: the view never changes `filters` itself, so a caller that ignores `onFiltersChanged`
 * leaves every chip showing its old selection. The default one-element lists of `null` for species
 * and breeds hide those chips, because each needs more than one entry.
 */
@Composable
fun TelemedicineFiltersView(
    modifier: Modifier = Modifier,
    showCanceledFilter: Boolean,
    showFavoriteFilter: Boolean = false,
    showPeriodFilter: Boolean = false,
    filters: Set<TelemedicineFilter>,
    telemedicineCenters: List<IncloudTelemedicineCenterDTO>,
    availableSpecies: List<PatientSpecies?> = listOf(null),
    availableBreeds: List<PatientBreed?> = listOf(null),
    onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
) {
    // The first center in the list is taken to be the "all centers" entry. It is shown when no
    // center filter is set, and choosing it clears the filter instead of adding one. If the list
    // is empty this is null and the dropdown shows an empty name.
    val allTelemedicineCenter = telemedicineCenters.firstOrNull()

    // The header row sits above the grid, with 8dp between them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The label is pushed to the start and the clear button to the end by `SpaceBetween`.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${stringResource(Res.string.filter_by)}:",
                style = MaterialTheme.typography.bodyMedium
            )

            // Clearing keeps only `Query` filters, so text typed into a search field elsewhere
            // survives while every chip below goes back to its "all" state. For example, {Query,
            // BySpecies, Favorite} becomes {Query}.
            TextButton(
                onClick = {
                    onFiltersChanged(
                        filters
                            .filterIsInstance<TelemedicineFilter.Query>()
                            .toSet()
                    )
                },
                modifier = Modifier
                    .height(24.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Clear filters button",
                    modifier = Modifier
                        .size(18.dp)
                )
            }
        }
        // Adaptive 170dp columns let the grid fit as many chips per row as the width allows: a
        // 360dp-wide grid gets two columns, a 700dp one gets four. Chips that are hidden by the
        // flags below are never added as items.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalItemSpacing = 8.dp
        ) {
            // The center chip is always present. If `filters` holds several `ByTelemedicineCenter`
            // entries, only the first one found is shown as selected.
            item {
                InpFilterChipView(
                    label = {
                        val selectedTelemedicineCenter = filters
                            .filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>()
                            .firstOrNull()

                        GenericListDropdownMenu(
                            Modifier.fillMaxWidth(),
                            Modifier.weight(1f),
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            value = selectedTelemedicineCenter?.telemedicineCenter ?: allTelemedicineCenter,
                            items = telemedicineCenters,
                            getItemText = { it?.name.orEmpty() },
                            onItemSelected = { newTelemedicine ->
                                onFiltersChanged(
                                    filters
                                        .filterNot { it is TelemedicineFilter.ByTelemedicineCenter }
                                        .toMutableSet()
                                        .apply {
                                            // Picking null or the first ("all") center leaves the
                                            // set with no center filter. Any other center replaces
                                            // the previous one, so at most one
                                            // `ByTelemedicineCenter` remains after a selection.
                                            if (
                                                newTelemedicine != null
                                                && newTelemedicine != allTelemedicineCenter
                                            ) {
                                                add(
                                                    TelemedicineFilter.ByTelemedicineCenter(
                                                        telemedicineCenter = newTelemedicine
                                                    )
                                                )
                                            }
                                        }
                                )
                            }
                        )
                    },
                    trailingIcon = {},
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                )
            }

            // Species & Breeds
            if (availableSpecies.size > 1) {
                // Shown only when there is a real choice. With the default `listOf(null)` the size
                // is 1 and the chip is skipped.
                item {
                    // Only the first `BySpecies` in the set counts as the current selection.
                    val selectedSpecies = filters
                        .filterIsInstance<TelemedicineFilter.BySpecies>()
                        .firstOrNull()

                    // When no species filter is set this is null, which is the dropdown's "all"
                    // entry and also gives the icon lookup a null id.
                    val selectedSpeciesValue = selectedSpecies?.species
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                labelModifier = Modifier.weight(1f),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedSpeciesValue,
                                items = availableSpecies,
                                getItemText = {
                                    when (it) {
                                        // The null item in `availableSpecies` is the "all species"
                                        // option, labelled from the `all` string resource.
                                        null -> stringResource(Res.string.all)
                                        is PatientSpecies.FromDb -> it.name
                                        is PatientSpecies.Custom -> it.name
                                    }
                                },
                                onItemSelected = { newSpecies ->
                                    onFiltersChanged(
                                        filters
                                            .filterNot {
                                                (it is TelemedicineFilter.BySpecies
                                                        || it is TelemedicineFilter.ByBreed)
                                            }
                                            .toMutableSet()
                                            .apply {
                                                // A species change removes the breed filter as well
                                                // as the old species filter, since a breed picked
                                                // for one species may not apply to the next. Picking
                                                // null clears both and adds nothing.
                                                if (newSpecies != null) {
                                                    add(
                                                        TelemedicineFilter.BySpecies(
                                                            species = newSpecies
                                                        )
                                                    )
                                                }
                                            }
                                    )
                                }
                            )
                        },
                        trailingIcon = {
                            Icon(
                                imageVector = getKnowableSpeciesIcon(
                                    (selectedSpeciesValue as? PatientSpecies.FromDb)?.speciesId
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    )
                }
            }
            // Breeds follow the same rule as species: the chip is hidden unless the list offers
            // more than one entry.
            if (availableBreeds.size > 1) {
                item {
                    // The breed chip reads only the first `ByBreed` entry.
                    val selectedBreed = filters
                        .filterIsInstance<TelemedicineFilter.ByBreed>()
                        .firstOrNull()

                    // As with species, null here means no breed filter and matches the "all" item
                    // in `availableBreeds`.
                    val selectedBreedValue = selectedBreed?.breed
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                Modifier.fillMaxWidth(),
                                Modifier.weight(1f),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedBreedValue,
                                items = availableBreeds,
                                getItemText = {
                                    when (it) {
                                        // The null item in `availableBreeds` is labelled with the
                                        // shared `all` string.
                                        null -> stringResource(Res.string.all)
                                        is PatientBreed.FromDb -> it.name
                                        is PatientBreed.Custom -> it.name
                                    }
                                },
                                onItemSelected = { newBreed ->
                                    onFiltersChanged(
                                        filters
                                            .filterNot { it is TelemedicineFilter.ByBreed }
                                            .toMutableSet()
                                            .apply {
                                                // Unlike the species chip, a breed change touches
                                                // only `ByBreed`, so the species filter stays in
                                                // place. Null removes the breed filter.
                                                if (newBreed != null) {
                                                    add(
                                                        TelemedicineFilter.ByBreed(
                                                            breed = newBreed
                                                        )
                                                    )
                                                }
                                            }
                                    )
                                }
                            )
                        },
                        trailingIcon = {},
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    )
                }
            }

            // The period chip gets the whole set and the same callback, so it must apply the same
            // replace-by-type rule to leave the other chips' filters intact.
            if (showPeriodFilter) {
                item {
                    TelemedicinePeriodFilterChip(
                        modifier = Modifier.fillMaxWidth(),
                        filters = filters,
                        onFiltersChanged = onFiltersChanged
                    )
                }
            }

            // The favorite chip has no label or dropdown; the whole chip acts as a toggle.
            if (showFavoriteFilter) {
                item {
                    val favorite = filters
                        .filterIsInstance<TelemedicineFilter.Favorite>()
                        .firstOrNull()
                    // A missing `Favorite` filter and one holding `false` both count as not
                    // favorite.
                    val isFavorite = favorite?.onlyFavorites ?: false

                    // Yellow is used only while the favorite filter is on; otherwise the icon
                    // takes the theme's variant colour, like the other chips' icons.
                    val color = if (isFavorite) {
                        Color.Yellow
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    InpFilterChipView(
                        label = {},
                        trailingIcon = {
                            Icon(
                                imageVector = if (isFavorite) {
                                    // A filled star marks the filter as on.
                                    Icons.Default.Star
                                } else {
                                    // An outlined star marks the filter as off.
                                    Icons.Default.StarBorder
                                },
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = color
                            )
                        },
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        onClick = {
                            onFiltersChanged(
                                filters
                                    .filterNot { it is TelemedicineFilter.Favorite }
                                    .toMutableSet()
                                    .apply {
                                        // The toggle works by removal. When on, every `Favorite`
                                        // entry is dropped and nothing is added, so the filter
                                        // disappears instead of becoming `Favorite(false)`. When
                                        // off, any `Favorite(false)` is replaced by
                                        // `Favorite(true)`.
                                        if (!isFavorite) {
                                            add(TelemedicineFilter.Favorite(true))
                                        }
                                    }
                            )
                        }
                    )
                }
            }

            // Only one status chip is shown. When `showCanceledFilter` is false it filters by
            // `TelemedicineBlockFilter`; otherwise the else branch filters by
            // `TelemedicineCanceledFilter`.
            if (!showCanceledFilter) {
                // The block-status chip offers every `TelemedicineBlockFilter` entry and shows
                // `ALL` when the set has no `Blocked` filter.
                item {
                    InpFilterChipView(
                        label = {
                            val selectedStatus = filters
                                .filterIsInstance<TelemedicineFilter.Blocked>()
                                .firstOrNull()

                            val selectedBlockStatusValue = selectedStatus?.blockStatus ?: TelemedicineBlockFilter.ALL
                            GenericListDropdownMenu(
                                Modifier.fillMaxWidth(),
                                Modifier.weight(1f),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedBlockStatusValue,
                                items = TelemedicineBlockFilter.entries,
                                getItemText = { stringResource(it.title) },
                                onItemSelected = { newTelemedicineBlockStatus ->
                                    onFiltersChanged(
                                        filters
                                            .filterNot { it is TelemedicineFilter.Blocked }
                                            .toMutableSet()
                                            .apply {
                                                // Choosing `ALL` removes the `Blocked` filter
                                                // entirely rather than storing `ALL`, so an empty
                                                // slot and `ALL` mean the same thing. Any other
                                                // entry replaces the previous one.
                                                if (
                                                    newTelemedicineBlockStatus
                                                    != TelemedicineBlockFilter.ALL
                                                ) {
                                                    add(
                                                        TelemedicineFilter.Blocked(
                                                            blockStatus = newTelemedicineBlockStatus
                                                        )
                                                    )
                                                }
                                            }
                                    )
                                }
                            )
                        },
                        trailingIcon = {},
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    )
                }
            } else {
                // The cancellation chip mirrors the block chip. The current value comes from the
                // first `Canceled` filter and falls back to `TelemedicineCanceledFilter.ALL` when
                // there is none.
                item {
                    // Entry titles come from each enum entry's `title` string resource.
                    InpFilterChipView(
                        label = {
                            val selectedStatus = filters
                                .filterIsInstance<TelemedicineFilter.Canceled>()
                                .firstOrNull()

                            val selectedBlockStatusValue = selectedStatus?.blockStatus ?: TelemedicineCanceledFilter.ALL
                            GenericListDropdownMenu(
                                Modifier.fillMaxWidth(),
                                Modifier.weight(1f),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedBlockStatusValue,
                                items = TelemedicineCanceledFilter.entries,
                                getItemText = { stringResource(it.title) },
                                onItemSelected = { newTelemedicineCanceledStatus ->
                                    onFiltersChanged(
                                        filters
                                            .filterNot { it is TelemedicineFilter.Canceled }
                                            .toMutableSet()
                                            .apply {
                                                // As with blocking, `ALL` clears the `Canceled`
                                                // filter and any other entry replaces it, leaving at
                                                // most one `Canceled` filter in the set.
                                                if (
                                                    newTelemedicineCanceledStatus
                                                    != TelemedicineCanceledFilter.ALL
                                                ) {
                                                    add(
                                                        TelemedicineFilter.Canceled(
                                                            blockStatus = newTelemedicineCanceledStatus
                                                        )
                                                    )
                                                }
                                            }
                                    )
                                }
                            )
                        },
                        trailingIcon = {},
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    )
                }
            }
        }
    }
}
