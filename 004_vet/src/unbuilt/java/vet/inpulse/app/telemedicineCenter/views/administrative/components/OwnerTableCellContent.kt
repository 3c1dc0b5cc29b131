/*
 * Switches one owner table cell between two layouts based on the current table width, animating
 * whichever one appears or disappears. Both layouts get the same callback and owner item, so
 * either one can trigger the same details request.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

/**
 * tableWidth is read through .value during composition, so a width change recomposes this cell and
 * flips the two visibility flags.
 */
class OwnerTableCellContent(
    private val tableWidth: MutableState<Dp>,
    private val onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
    private val ownerInfo: TelemedicineOwnerItem,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Exactly one of the two variants is visible, depending on the table width.
        columnScope.AnimatedVisibility(
            visible = tableWidth.value < 1000.dp,
            content = OwnerTableCellDetails(
                onSeeDetailsRequest= onSeeDetailsRequest,
                ownerInfo = ownerInfo,
            )
        )

        // The boundary belongs to this button. At 999.dp the details variant is shown, and at
        // exactly 1000.dp the button is shown.
        columnScope.AnimatedVisibility(
            visible = tableWidth.value >= 1000.dp,
            content = OwnerDetailsButton(
                onSeeDetailsRequest = onSeeDetailsRequest,
                ownerInfo = ownerInfo
            )
        )
    }
}
