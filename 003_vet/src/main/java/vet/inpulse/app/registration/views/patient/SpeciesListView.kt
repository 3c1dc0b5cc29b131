/*
 * Renders a scrollable list of species in which one entry can be selected, each entry showing an
 * optional icon and its name with the search keyword highlighted. SpeciesListView finds the
 * selected entry's position and passes it to LazyColumnAnimatedSelected, then builds one
 * SpeciesItemView per species with its click handler and selection styling. SpeciesItemView
 * resolves the display name through the StringsRepository injected by Koin.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun SpeciesListView(
    modifier: Modifier = Modifier,
    speciesList: List<Species>,
    selectedSpeciesId: Int?,
    keyword: String,
    onClick: (Species) -> Unit,
) {
    // Selection is matched by id, so a selectedSpeciesId that is null or not in speciesList
    // matches no index for the animated column.
    val selectedIndex = speciesList.indexOfFirstOrNull { it.id == selectedSpeciesId }
    LazyColumnAnimatedSelected(
        selectedIndex = selectedIndex,
        modifier = modifier
    ) {
        // Modifier order matters here: the click area includes the outer 8dp padding, the
        // selection background is drawn inside that padding, and the 16dp padding sits inside the
        // background. The remember call keeps one click lambda per species until onClick or
        // species changes.
        items(speciesList) { species ->
            SpeciesItemView(
                modifier = Modifier
                    .clickableItem(
                        onClick = remember(onClick, species) {
                            { onClick(species) }
                        }
                    )
                    .padding(8.dp)
                    .selectedBackground(selectedSpeciesId == species.id)
                    .padding(horizontal = 16.dp)
                    .padding(vertical = 16.dp)
                    .fillParentMaxWidth(),
                isSelected = selectedSpeciesId == species.id,
                species = species,
                keyword = keyword
            )
        }
    }

}

@Composable
fun SpeciesItemView(
    modifier: Modifier,
    species: Species,
    isSelected: Boolean,
    keyword: String,
) {
    val repository: StringsRepository = koinInject()
    val knownSpecies = KnownSpecies.parse(species.id)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        modifier = modifier
    ) {
        // A species id that parses to KnownSpecies.UNKNOWN gets no icon, only text.
        if (knownSpecies != KnownSpecies.UNKNOWN) {
            Icon(
                knownSpecies.getIcon(),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        // Selected rows switch to bold text in the onSecondaryContainer color, while unselected
        // rows keep the default color and normal weight.
        HighlightedText(
            repository.getSpecies(species),
            keyword,
            color = if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer else Color.Unspecified,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

}
