/*
 * Renders the action control for one patient row, choosing a labelled text button or a compact
 * icon button from the current table width. Both controls call the same callback with this row's
 * item. tableWidth is shared state, so a width change recomposes the cell and animates the swap.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_more
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineAnimalInfoItem

internal class PatientActionsCell(
    private val tableWidth: MutableState<Dp>,
    private val onSeeDetailsRequest: (TelemedicineAnimalInfoItem) -> Unit,
    private val patientInfo: TelemedicineAnimalInfoItem,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(patientTableCell: ColumnScope) {
        // At exactly 1110.dp the text button is shown, because the two visibility tests (>= and <)
        // are complementary; once the animations settle, only one control is visible.
        val minWidthToShowTextButtons = 1110.dp

        // run makes the ColumnScope the receiver, so the ColumnScope overload of
        // AnimatedVisibility is used.
        patientTableCell.run {
            AnimatedVisibility(visible = tableWidth.value >= minWidthToShowTextButtons) {
                // The click lambda is remembered with the callback and item as keys, so it is
                // rebuilt only when either of them changes.
                TextButton(
                    onClick = remember(onSeeDetailsRequest, patientInfo) {
                        { onSeeDetailsRequest(patientInfo) }
                    },
                    content = { Text(text = stringResource(Res.string.see_more)) },
                )
            }

            AnimatedVisibility(visible = tableWidth.value < minWidthToShowTextButtons) {
                IconButton(
                    onClick = remember(onSeeDetailsRequest, patientInfo) {
                        { onSeeDetailsRequest(patientInfo) }
                    },
                    content = { Icon(Icons.Filled.Edit, contentDescription = null) },
                )
            }
        }
    }

}
