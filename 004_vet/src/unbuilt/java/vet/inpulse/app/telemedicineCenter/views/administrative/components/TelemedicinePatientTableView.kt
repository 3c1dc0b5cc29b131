/*
 * Renders one patient as a single table row of seven weighted cells, in the order image, name,
 * species and breed, weight, age, owner and see-details. Each cell is wrapped in PatientTableCell,
 * a Column that centers its content and spaces children 4dp apart. The row's width is kept in
 * remembered state and handed only to the see-details cell, together with the callback and the
 * patient item.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

@Composable
fun TelemedicinePatientTableView(
    modifier: Modifier = Modifier,
    patientInfo: TelemedicineAnimalInfoItem,
    animalImageColumnWeight: Float,
    animalNameColumnWeight: Float,
    animalSpeciesAndBreedColumnWeight: Float,
    animalWeightColumnWeight: Float,
    animalAgeColumnWeight: Float,
    animalOwnerColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    patientLogoUrl: String?,
    onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit,
) {
    // Width of the row, first taken from the constraints and then from the placed layout
    var tableWidth by remember { mutableStateOf(0.dp) }
    // Density is captured here so the onPlaced lambda can convert the placed width from pixels to
    // dp.
    val density = LocalDensity.current
    BoxWithConstraints {
        // This runs on every composition and writes maxWidth into state; onPlaced then overwrites
        // it with the real row width, e.g. 1080 px at density 2.75 gives about 392.7 dp.
        tableWidth = maxWidth
        Row(
            modifier = modifier.onPlaced { tableWidth = with(density) { it.size.width.toDp() } },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights are relative shares of the row width: with weights 1, 2, 2, 1, 1, 2, 1 (sum
            // 10), the name cell gets 2/10 of the width. Only the image cell gets bottom padding.
            PatientTableCell(
                modifier = Modifier.weight(animalImageColumnWeight).padding(bottom = 8.dp)
            ) { PatientImageCell(imageUrl = patientLogoUrl) }

            PatientTableCell(
                modifier = Modifier.weight(animalNameColumnWeight)
            ) { PatientNameCell(patientInfo = patientInfo) }

            PatientTableCell(
                modifier = Modifier.weight(animalSpeciesAndBreedColumnWeight)
            ) { patientSpeciesAndBreedCell(patientInfo = patientInfo) }

            PatientTableCell(
                modifier = Modifier.weight(animalWeightColumnWeight)
            ) { patientWeightCell(patientInfo = patientInfo) }

            PatientTableCell(
                modifier = Modifier.weight(animalAgeColumnWeight)
            ) { patientAgeCell(patientInfo = patientInfo) }

            PatientTableCell(
                modifier = Modifier.weight(animalOwnerColumnWeight)
            ) { patientOwnerCell(patientInfo = patientInfo) }

            PatientTableCell(
                modifier = Modifier.weight(seeDetailsColumnWeight)
            ) { seeDetailsCell(tableWidth, onSeeDetailsRequest, patientInfo) }
        }
    }
}

/**
 * Declared on RowScope so callers can pass Modifier.weight. With the default empty content, it
 * draws an empty, spaced cell.
 */
@Composable
fun RowScope.PatientTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}
