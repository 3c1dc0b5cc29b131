/*
 * Draws the header row of the patient table as seven labelled cells whose widths come from the
 * weights the caller passes, one per column. Inside the Row, each weight sets that cell's share of
 * the width left after the 8 dp side padding. For example, weights 1, 2, 2, 1, 1, 2, 1 add up to
 * 10, so the name column gets two tenths of that width. Every weight must be greater than zero,
 * since Compose's weight modifier rejects zero or negative values.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource

// Header row of the patient table, shown inside the list's card.
@Composable
internal fun ColumnScope.TelemedicinePatientListViewHeader(
    animalImageColumnWeight: Float,
    animalNameColumnWeight: Float,
    animalSpeciesAndBreedColumnWeight: Float,
    animalWeightColumnWeight: Float,
    animalAgeColumnWeight: Float,
    animalOwnerColumnWeight: Float,
    seeDetailsColumnWeight: Float,
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The image column has an empty label but still takes its weighted width, so the later
        // headings stay over their columns.
        TableHeaderCell(
            modifier = Modifier.weight(animalImageColumnWeight),
            text = "",
        )
        TableHeaderCell(
            modifier = Modifier.weight(animalNameColumnWeight),
            text = stringResource(Res.string.name_text),
        )
        TableHeaderCell(
            modifier = Modifier.weight(animalSpeciesAndBreedColumnWeight),
            text = stringResource(Res.string.species_text) + "/" + stringResource(Res.string.breed_text),
        )
        TableHeaderCell(
            modifier = Modifier.weight(animalWeightColumnWeight),
            text = stringResource(Res.string.weight_text),
        )
        TableHeaderCell(
            modifier = Modifier.weight(animalAgeColumnWeight),
            text = stringResource(Res.string.age_text),
        )
        TableHeaderCell(
            modifier = Modifier.weight(animalOwnerColumnWeight),
            text = stringResource(Res.string.owner_text),
        )
        // The details column also has an empty heading and only reserves its share of the width.
        TableHeaderCell(
            modifier = Modifier.weight(seeDetailsColumnWeight),
            text = "",
        )
    }
}
