/*
 * Renders a small outlined icon button that hands this row's owner item back to the caller when
 * tapped, leaving what "see details" does up to the callback.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AssignmentInd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun OwnerDetailsIconButton(
    onSeeDetailsRequest: (ownerInfo: TelemedicineOwnerItem) -> Unit,
    ownerInfo: TelemedicineOwnerItem,
) {
    // The click lambda captures ownerInfo from the current composition, so a tap reports the item
    // passed in the latest recomposition.
    IconButton(
        onClick = {
            onSeeDetailsRequest(ownerInfo)
        },
    ) {
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Outlined.AssignmentInd,
            contentDescription = null,
        )
    }
}
