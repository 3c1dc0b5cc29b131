/*
 * Renders one patient's age as text in a table row, for use as a @Composable ColumnScope.() ->
 * Unit content block.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

internal class PatientAgeCell(private val patientInfo: TelemedicineAnimalInfoItem) :
    @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(patientTableCell: ColumnScope) {
        // patientAge is shown as given, with no formatting here, and is clipped to two lines with
        // an ellipsis.
        Text(
            text = patientInfo.patientAge,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }

}
