/*
 * Draws the header row of the animals table as a composable lambda with a ColumnScope receiver.
 * The five column weights are fixed when the instance is built. Each invocation then emits one
 * padded Row of five TableHeaderCell calls, with labels taken from generated string resources.
 * Each cell gets a share of the row width equal to its weight divided by the sum of all five
 * weights.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.patient_name
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource

/**
 * Every weight must be above zero, because Compose's weight modifier rejects zero or negative
 * values. Only the ratios between the weights matter, not their absolute sizes.
 */
internal class AnimalsInfoTableHeader(
    private val patientNameColumnWeight: Float,
    private val patientGenderColumnWeight: Float,
    private val patientWeightColumnWeight: Float,
    private val patientAgeColumnWeight: Float,
    private val patientSpeciesAndBreedColumnWeight: Float
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(elevatedCardScope: ColumnScope) {
        // The 8.dp horizontal padding is taken off first, and the weighted cells then split
        // whatever width is left.
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // For example, weights 2, 1, 1, 1, 1 give this cell 2/6 of the padded width, so 200 dp
            // of a 600 dp row.
            TableHeaderCell(
                modifier = Modifier.weight(weight = patientNameColumnWeight),
                headerText = stringResource(Res.string.patient_name),
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = patientGenderColumnWeight),
                headerText = stringResource(Res.string.gender_text),
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = patientWeightColumnWeight),
                headerText = stringResource(Res.string.weight_text),
            )
            // The age weight sizes the column whose label is the birthdate string.
            TableHeaderCell(
                modifier = Modifier.weight(weight = patientAgeColumnWeight),
                headerText = stringResource(Res.string.birthdate_text),
            )
            // One column covers two fields, so its label is the species string, a slash, then the
            // breed string.
            TableHeaderCell(
                modifier = Modifier.weight(weight = patientSpeciesAndBreedColumnWeight),
                headerText = "${stringResource(Res.string.species_text)}/${stringResource(Res.string.breed_text)}",
            )
        }
    }
}
