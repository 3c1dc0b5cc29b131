/*
 * Renders the owner name for one patient table row as a column-scoped composable, so an instance
 * can be passed wherever a @Composable ColumnScope.() -> Unit content block is expected. The name
 * is read from the item's nested patientInfo, and a localized unknown text is shown when it is
 * null.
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

internal class OwnerNameCell(private val patientInfo: TelemedicineAnimalInfoItem) :
    @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(patientTableCell: ColumnScope) {
        // Long names are cut to at most two lines ending in an ellipsis, which keeps the row
        // height bounded.
        Text(
            text = patientInfo.patientInfo.ownerName ?: stringResource(Res.string.unknown_text),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }

}
