package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.core.models.model.KnownSpecies

// One selectable species row: radio button, species icon and name, plus a
// description that is shown only while the row is selected.
@Composable
private fun PresetRow(
		species: KnownSpecies,
		selected: Boolean,
		onSelect: () -> Unit,
) {
	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.selectable(
					selected = selected,
					onClick = onSelect,
				)
				.padding(vertical = 4.dp),
			horizontalArrangement = Arrangement.spacedBy(12.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// The radio button repeats onSelect so it stays clickable on its own; both paths call
			// the same callback.
			RadioButton(selected = selected, onClick = onSelect)
			Icon(
				imageVector = getIcon(species),
				contentDescription = null,
				modifier = Modifier.size(24.dp),
			)
			Text(
				text = stringResource(getSpeciesName(species)),
				style = MaterialTheme.typography.bodyLarge,
			)
		}

		// The description text is composed only while selected; AnimatedVisibility animates it in
		// and out, so the row height changes as selection moves between rows.
		AnimatedVisibility(selected) {
			Text(
				text = when (species) {
					KnownSpecies.DOG -> stringResource(Res.string.analysis_ecg_species_selector_dog_description)
					KnownSpecies.CAT -> stringResource(Res.string.analysis_ecg_species_selector_cat_description)
					KnownSpecies.RAT -> stringResource(Res.string.analysis_ecg_species_selector_rat_description)
					KnownSpecies.HORSE -> stringResource(Res.string.analysis_ecg_species_selector_horse_description)
				},
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
			)
		}
	}
}
