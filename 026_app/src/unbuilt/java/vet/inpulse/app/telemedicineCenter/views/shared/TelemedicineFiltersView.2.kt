/*
 * Draws the filter bar for telemedicine lists: a header row with a "Filter by:" label and a
 * clear-all button, then an adaptive staggered grid of chips for center, species, breed,
 * favorites, and either block status or canceled status. The view keeps no state of its own; every
 * chip reads its current choice from `filters` and reports each change as a whole new set through
 * `onFiltersChanged`. The caller must store that set and pass it back, or the chips will keep
 * showing the old choice. Each chip handler first drops the filters of its own kind from the set,
 * then adds at most one new one, and adds none when the default choice is picked.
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
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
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
 * `telemedicineCenters` is read with its first entry as the default center. The default
 * `availableSpecies` and `availableBreeds` lists hold only `null`, so their size is 1 and those
 * chips stay hidden unless the caller passes more options. `showCanceledFilter` decides whether
 * the last chip filters by canceled status or by block status.
 */
@Composable
fun TelemedicineFiltersView(
    modifier: Modifier = Modifier,
    showCanceledFilter: Boolean,
    showFavoriteFilter: Boolean = false,
    filters: Set<TelemedicineFilter>,
    telemedicineCenters: List<IncloudTelemedicineCenterDTO>,
    availableSpecies: List<PatientSpecies?> = listOf(null),
    availableBreeds: List<PatientBreed?> = listOf(null),
    onFiltersChanged: (Set<TelemedicineFilter>) -> Unit
) {
    // The first center is the default shown when the set has no center filter, and choosing it
    // removes the center filter rather than adding one. If the list is empty this is null, so the
    // center dropdown has no selection and an empty label.
    val allTelemedicineCenter = telemedicineCenters.firstOrNull()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The header row puts the label at the start and the clear button at the end, because it
        // uses SpaceBetween across the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${stringResource(Res.string.filter_by)}:",
                style = MaterialTheme.typography.bodyMedium
            )
            
            // Clearing works because every chip treats a missing filter as its default. With no
            // filters, the center chip shows the first center, species and breed show the "all"
            // entry, favorites is off, and block or canceled status shows ALL.
            TextButton(
                onClick = {
                    // Conservar solo los filtros de búsqueda
                    onFiltersChanged(filters.filterIsInstance<TelemedicineFilter.Query>().toSet())
                },
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(
                    horizontal = 8.dp,
                    vertical = 4.dp
                )
            ) {
                Text(
                    text = "Clear All",
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // Adaptive(170.dp) fits as many columns of at least 170dp as the width allows, counting
        // the 8dp spacing. For example, at 400dp width, (400 + 8) / (170 + 8) is about 2.29, which
        // gives 2 columns. The chips then fill those columns from top to bottom.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Telemedicine Center Filter
            item {
                // The center chip is always present, whatever the other flags are, because its
                // dropdown is built from the full center list passed in.
                InpFilterChipView(
                    label = {
                        val telemedicineFilter = filters.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>().firstOrNull()
                        // Usar el valor actual del filtro o el primer centro si no hay filtro
                        val currentCenter = telemedicineFilter?.telemedicineCenter ?: allTelemedicineCenter
                        GenericListDropdownMenu(
                            modifier = Modifier.fillMaxWidth(),
                            textModifier = Modifier.weight(1f),
                            textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            selected = currentCenter,
                            items = telemedicineCenters,
                            itemLabel = { it?.name ?: "" },
                            onSelect = { selectedCenter ->
                                // Create a new set without any telemedicine center filter
                                val newFilters = filters.filterNot { it is TelemedicineFilter.ByTelemedicineCenter }.toMutableSet()
                                
                                // Only add the new filter if it's not the default center
                                if (selectedCenter != null && selectedCenter != allTelemedicineCenter) {
                                    // Example with centers [A, B, C], where A is the default.
                                    // Choosing B leaves ByTelemedicineCenter(B) in the set.
                                    // Choosing A afterwards removes it again, so the default
                                    // center is never stored as a filter. A null selection is also
                                    // treated as "no center filter".
                                    newFilters.add(TelemedicineFilter.ByTelemedicineCenter(selectedCenter))
                                }
                                
                                onFiltersChanged(newFilters)
                            }
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Home,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                )
            }
            
            // Species Filter - Solo si hay más de una especie para seleccionar
            if (availableSpecies.size > 1) {
                // The chip appears only when there is a real choice. The default [null] has size 1
                // and hides it, while [null, some species] has size 2 and shows it.
                item {
                    // This is null when the set has no BySpecies filter. The dropdown then selects
                    // the null entry, which is labelled with the localized "all" string.
                    val speciesFilter = filters.filterIsInstance<TelemedicineFilter.BySpecies>().firstOrNull()?.species
                    // The leading icon is looked up from `speciesId` only for a FromDb species.
                    // For a Custom species, or when no species filter is set,
                    // `getKnowableSpeciesIcon` receives null.
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                textModifier = Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selected = speciesFilter,
                                items = availableSpecies,
                                itemLabel = { species ->
                                    when (species) {
                                        // The null entry in `availableSpecies` is the "all
                                        // species" option. Selecting it clears the species filter
                                        // instead of storing a null species.
                                        null -> stringResource(Res.string.all)
                                        is PatientSpecies.FromDb -> species.name
                                        is PatientSpecies.Custom -> species.name
                                    }
                                },
                                onSelect = { selectedSpecies ->
                                    // Crear un nuevo set sin filtros de especie o raza existentes
                                    val newFilters = filters.filterNot { 
                                        // Breed filters are dropped together with species filters.
                                        // As a result, any species change, including a change back
                                        // to "all", also clears a previously chosen breed.
                                        it is TelemedicineFilter.BySpecies || it is TelemedicineFilter.ByBreed 
                                    }.toMutableSet()
                                    
                                    // Solo añadir el nuevo filtro si se seleccionó una especie específica
                                    if (selectedSpecies != null) {
                                        // Only a non-null species is stored. Picking the "all"
                                        // entry therefore leaves the set with neither a species
                                        // nor a breed filter.
                                        newFilters.add(TelemedicineFilter.BySpecies(selectedSpecies))
                                    }
                                    
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = getKnowableSpeciesIcon((speciesFilter as? PatientSpecies.FromDb)?.speciesId),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }
            
            // Breed Filter - Solo si hay más de una raza para seleccionar
            if (availableBreeds.size > 1) {
                item {
                    // This is null when no ByBreed filter is present, and the dropdown then
                    // selects the "all" entry. Only the first ByBreed filter in the set is read.
                    val breedFilter = filters.filterIsInstance<TelemedicineFilter.ByBreed>().firstOrNull()?.breed
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                textModifier = Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selected = breedFilter,
                                items = availableBreeds,
                                itemLabel = { breed ->
                                    when (breed) {
                                        // The null entry stands for "all breeds" and is labelled
                                        // with the same localized string as the species chip.
                                        null -> stringResource(Res.string.all)
                                        is PatientBreed.FromDb -> breed.name
                                        is PatientBreed.Custom -> breed.name
                                    }
                                },
                                onSelect = { selectedBreed ->
                                    val newFilters = filters.filterNot { it is TelemedicineFilter.ByBreed }.toMutableSet()
                                    if (selectedBreed != null) {
                                        // Unlike the species chip, changing the breed removes only
                                        // ByBreed filters and leaves any BySpecies filter in
                                        // place.
                                        newFilters.add(TelemedicineFilter.ByBreed(selectedBreed))
                                    }
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Info,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }
            
            // The favorites chip appears only when the caller asks for it, because
            // `showFavoriteFilter` defaults to false.
            if (showFavoriteFilter) {
                item {
                    // The chip counts as active only when the first Favorite filter has
                    // `onlyFavorites` set to true. A Favorite(false) in the set, or no Favorite
                    // filter at all, reads as inactive.
                    val isFilterActive = filters.filterIsInstance<TelemedicineFilter.Favorite>().firstOrNull()?.onlyFavorites ?: false
                    // When active, the star is tinted yellow and filled. Otherwise it uses the
                    // surface-variant color with the outlined star.
                    val iconTintColor = if (isFilterActive) Color.Yellow else MaterialTheme.colorScheme.onSurfaceVariant
                    
                    // Filter chip para mostrar solo favoritos
                    InpFilterChipView(
                        label = {
                            Text(
                                text = "Favorites",
                                style = MaterialTheme.typography.labelMedium
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = if (isFilterActive) Icons.Default.Star else Icons.Default.StarBorder,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = iconTintColor
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                        onClick = {
                            val newFilters = filters.filterNot { it is TelemedicineFilter.Favorite }.toMutableSet()
                            if (!isFilterActive) {
                                // Tapping toggles the filter. From inactive, every Favorite filter
                                // is dropped and Favorite(true) is added. From active, they are
                                // dropped and nothing is added, so this chip never stores
                                // Favorite(false).
                                newFilters.add(TelemedicineFilter.Favorite(true))
                            }
                            onFiltersChanged(newFilters)
                        }
                    )
                }
            }
            // Blocked Filter - solo si no se muestra el filtro de cancelados
            if (!showCanceledFilter) {
                // Block status and canceled status share this last grid slot, and exactly one of
                // the two chips is shown, depending on `showCanceledFilter`.
                item {
                    // A missing Blocked filter is shown as TelemedicineBlockFilter.ALL. The
                    // dropdown lists every enum entry in declaration order, labelled through each
                    // entry's `title` string resource.
                    InpFilterChipView(
                        label = {
                            val currentFilter = filters.filterIsInstance<TelemedicineFilter.Blocked>()
                                .firstOrNull()
                                ?.blockStatus ?: TelemedicineBlockFilter.ALL
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                textModifier = Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selected = currentFilter,
                                items = TelemedicineBlockFilter.entries,
                                itemLabel = { stringResource(it.title) },
                                onSelect = { selectedBlockFilter ->
                                    // Create a new set with the updated filter
                                    val newFilters = filters
                                        .filterNot { it is TelemedicineFilter.Blocked }
                                        .toMutableSet()
                                    
                                    // Only add the new filter if it's not ALL
                                    if (selectedBlockFilter != TelemedicineBlockFilter.ALL) {
                                        // ALL is never stored as a filter. Picking it only removes
                                        // existing Blocked filters, so an empty set and an ALL
                                        // selection look the same to this view.
                                        newFilters.add(TelemedicineFilter.Blocked(selectedBlockFilter))
                                    }
                                    
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }else{
                // This chip mirrors the block chip but works on Canceled filters and
                // TelemedicineCanceledFilter entries. It reads the selection from the filter's
                // `blockStatus` property.
                item {
                    InpFilterChipView(
                        label = {
                            val currentFilter = filters.filterIsInstance<TelemedicineFilter.Canceled>()
                                .firstOrNull()
                                ?.blockStatus ?: TelemedicineCanceledFilter.ALL
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                textModifier = Modifier.weight(1f),
                                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selected = currentFilter,
                                items = TelemedicineCanceledFilter.entries,
                                itemLabel = { stringResource(it.title) },
                                onSelect = { selectedBlockFilter ->
                                    // Create a new set with the updated filter
                                    val newFilters = filters
                                        .filterNot { it is TelemedicineFilter.Canceled }
                                        .toMutableSet()
                                    
                                    // Only add the new filter if it's not ALL
                                    if (selectedBlockFilter != TelemedicineCanceledFilter.ALL) {
                                        // As with the block chip, choosing
                                        // TelemedicineCanceledFilter.ALL leaves no Canceled filter
                                        // in the set. Any other entry is stored as the single
                                        // Canceled filter.
                                        newFilters.add(TelemedicineFilter.Canceled(selectedBlockFilter))
                                    }
                                    
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }

        }
    }

}
