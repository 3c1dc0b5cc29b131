/*
 * Renders the patient filter bar. It has a header row with a clear-filters button, then a grid of
 * two dropdown chips: one for species and one for date range. The composable keeps no state of its
 * own. It reads the current PatientFilter set and reports every change as a whole new set through
 * onFiltersChanged, so the caller must pass the updated set back in before the UI reflects it.
 * Each chip replaces only filters of its own kind and leaves the rest, such as the text query,
 * untouched. An extension at the end maps KnownSpecies to PatientChipsDefaults.
 */
package vet.inpulse.app.registration.views.patient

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
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.filter_by
import zalnenex.app.generated.resources.report_export_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.viewModels.patients.PatientFilterDateRange
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientSpecies
import zalnenex.app.generated.resources.clear_filters

@Composable
fun PatientFiltersView(
    modifier: Modifier = Modifier,
    filters: Set<PatientFilter>,
    availableSpecies: List<PatientSpecies.FromDb>,
    getSpeciesName: (PatientSpecies.FromDb) -> String,
    onFiltersChanged: (Set<PatientFilter>) -> Unit,
) {
    // If the set somehow holds several Species filters, only the first in iteration order drives
    // the selection. With none, selectedSpecies is null, which the dropdown shows as the all
    // entry.
    val speciesFilter = filters.filterIsInstance<PatientFilter.Species>().firstOrNull()
    // A Species filter can itself carry a null species, because picking the all entry stores
    // Species(null) instead of removing the filter, and both cases read as null here.
    val selectedSpecies = speciesFilter?.species

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${stringResource(Res.string.filter_by)}:",
                style = MaterialTheme.typography.bodyMedium
            )
            // The clear button keeps Query filters, so {Query, Species, DateRange} is reported as
            // {Query}, and an empty set stays empty. The fixed 24dp height with small padding
            // keeps the button from stretching the header row.
            TextButton(
                modifier = Modifier.height(24.dp),
                onClick = {
                    // Keeps only the text query, clearing every other filter
                    onFiltersChanged(filters.filterIsInstance<PatientFilter.Query>().toSet())
                },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                content = {
                    Text(
                        text = stringResource(Res.string.clear_filters),
                        style = MaterialTheme.typography.labelMedium
                            .copy(textDecoration = TextDecoration.Underline),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
            )
        }
        // FixedSize makes every column exactly 200dp wide, so the column count follows the
        // available width. At 420dp, two columns fit (200 + 8 + 200 = 408), while at 300dp only
        // one fits and the chips stack vertically.
        val gridColumns = StaggeredGridCells.FixedSize(200.dp)
        LazyVerticalStaggeredGrid(
            columns = gridColumns,
            modifier = Modifier.fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The dropdown list puts null in front of the available species as the all option.
                // Any pick removes every existing Species filter and adds a new one, so {Query,
                // Species(x)} becomes {Query, Species(y)}. This means this chip never leaves two
                // species filters behind.
                InpFilterChipView(
                    label = {
                        GenericListDropdownMenu(
                            modifier = Modifier
                                .fillMaxWidth(),
                            value = selectedSpecies,
                            items = listOf(null) + availableSpecies,
                            getItemText = { species ->
                                if (species != null) {
                                    getSpeciesName(species)
                                } else {
                                    // The null entry is the only item that does not go through
                                    // getSpeciesName, and it is shown with the localized all
                                    // string.
                                    stringResource(Res.string.all)
                                }
                            },
                            onItemSelected = { species ->
                                onFiltersChanged(
                                    filters
                                        .filter { it !is PatientFilter.Species }
                                        .toSet() + PatientFilter.Species(species)
                                )
                            },
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = getKnowableSpeciesIcon(selectedSpecies?.speciesId),
                            contentDescription = stringResource(Res.string.report_export_icon_description),
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                )
            }
            item {
                // The date range chip uses the same replace-by-type update as the species chip,
                // but its dropdown lists every PatientFilterDateRange entry with no null option.
                // When the set has no DateRange filter, ALL is shown as selected, and picking ALL
                // stores an explicit DateRange(ALL) filter. Unlike the species chip, its leading
                // icon stays the same whatever is selected.
                InpFilterChipView(
                    label = {
                        val currentFilterDateRangeEnum =
                            filters.firstOrNull { it is PatientFilter.DateRange }
                                ?.let { (it as PatientFilter.DateRange).dateRange }
                                ?: PatientFilterDateRange.ALL
                        GenericListDropdownMenu(
                            modifier = Modifier
                                .fillMaxWidth(),
                            value = currentFilterDateRangeEnum,
                            items = PatientFilterDateRange.entries,
                            getItemText = { stringResource(it.title) },
                            onItemSelected = { dateRange ->
                                onFiltersChanged(
                                    filters
                                        .filter { it !is PatientFilter.DateRange }
                                        .toSet() + PatientFilter.DateRange(dateRange)
                                )
                            },
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.DateRange,
                            contentDescription = stringResource(Res.string.report_export_icon_description),
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                )
            }
        }
    }
}

/**
 * The when lists every KnownSpecies constant and has no else branch, so adding a new constant
 * stops the build until it is mapped here.
 */
internal val KnownSpecies.chipsDefaults: PatientChipsDefaults
    get() = when (this) {
        KnownSpecies.DOG -> PatientChipsDefaults.DOG
        KnownSpecies.CAT -> PatientChipsDefaults.CAT
        KnownSpecies.MUSTELINA -> PatientChipsDefaults.MUSTELINA
        KnownSpecies.HORSE -> PatientChipsDefaults.HORSE
        // RODENT has no defaults of its own and is styled the same as UNKNOWN.
        KnownSpecies.RODENT -> PatientChipsDefaults.UNKNOWN
        KnownSpecies.UNKNOWN -> PatientChipsDefaults.UNKNOWN
    }
