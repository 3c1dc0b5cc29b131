/*
 * Renders the species filter chip for the patient list as a dropdown of species plus an "all"
 * entry. Picking an entry rebuilds the caller's filter set and hands it back through
 * onFiltersChanged, so the chip keeps no state of its own. The current selection, the option list
 * and the name lookup all come in through the constructor and are read on each composition.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.report_export_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.PatientSpecies

/**
 * The filters set is a snapshot, so each selection derives its result from the set passed at
 * construction, not from any later update.
 */
internal class SpeciesFilterItem(
    private val availableSpecies: List<PatientSpecies.FromDb>,
    private val columnScope: ColumnScope,
    private val selectedSpecies: PatientSpecies.FromDb?,
    private val onFiltersChanged: (Set<PatientFilter>) -> Unit,
    private val filters: Set<PatientFilter>,
    private val getSpeciesName: (species: PatientSpecies.FromDb) -> String
) {
	@Composable
	operator fun invoke(item: LazyStaggeredGridItemScope) {
		// The dropdown supplies the chip's main content, and the leading icon follows the
		// currently selected species.
		InpFilterChipView(
			{
                // The leading null entry stands for "all species"
                val allSpeciesOptions = listOf(null) + availableSpecies
                GenericListDropdownMenu(
                	modifier = Modifier
                        .fillMaxWidth(),
                	columnModifier = with(columnScope) { Modifier.weight(1f) },
                	selectedValue = selectedSpecies,
                	values = allSpeciesOptions,
                	getDisplayValue = { it?.let { getSpeciesName(it) } ?: stringResource (Res.string.all)},
                	tint = MaterialTheme.colorScheme.onSurfaceVariant,
                	onSelectValue = { species -> onFiltersChanged((filters.filter { it !is PatientFilter.Species }.toSet() + PatientFilter.Species(species))) }
                )
			},
			leadingIconContent = {
				Icon(
					modifier = Modifier.size(18.dp),
					imageVector = getKnowableSpeciesIcon(selectedSpecies?.speciesId),
					contentDescription = stringResource(Res.string.report_export_icon_description),
					tint = MaterialTheme.colorScheme.onSurfaceVariant
				)
			},
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
        )
	}
}
