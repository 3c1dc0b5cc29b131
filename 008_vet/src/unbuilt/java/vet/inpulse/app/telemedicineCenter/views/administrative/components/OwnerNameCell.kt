/*
 * Renders one table cell with the patient's owner name, or a localized unknown text when no name
 * is set.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

/**
 * Instances are passed where a composable lambda with a ColumnScope receiver is expected, so a
 * table can call each cell like a function.
 */
class OwnerNameCell(
    private val patientInfo: TelemedicineAnimalInfoItem
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(patientTableCell: ColumnScope) {
        // A null owner name is replaced by the unknown_text string resource, so a missing owner
        // shows the fallback instead of nothing.
        val ownerName = patientInfo.patientInfo.ownerName
            ?: stringResource(Res.string.unknown_text)
        // Long names stop at two lines and end with an ellipsis, which keeps the row height
        // bounded.
        Text(
            text = ownerName,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
