/*
 * Renders one table cell with the patient's species and, when known, its breed, stacked and
 * centered. A missing species shows the unknown text, while a missing breed drops its line.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

class PatientSpeciesBreedCell(
    private val patientInfo: TelemedicineAnimalInfoItem
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(patientTableCell: ColumnScope) {
        // The nested Column centers both lines horizontally with its own alignment.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null species becomes the localized unknown_text, so null species with null breed
            // gives a single unknown line.
            val patientSpecies =
                patientInfo.patientSpecies?.name ?: stringResource(Res.string.unknown_text)
            Text(
                text = patientSpecies,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
            // Breed has no fallback, so when it is null no second Text is emitted.
            patientInfo.patientBreed?.let {
                // Each line can take up to two lines, so with both texts present the cell can
                // reach four lines.
                Text(
                    text = it.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
