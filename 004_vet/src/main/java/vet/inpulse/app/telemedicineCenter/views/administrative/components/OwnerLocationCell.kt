/*
 * Shows an owner's city and state as one body-text cell in a Column; city Campinas and state SP
 * become "Campinas - SP".
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun ColumnScope.OwnerLocationCell(
    ownerInfo: TelemedicineOwnerItem,
) {
    Text(
        text = ownerInfo.ownerCity + " - " + ownerInfo.ownerState,
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
    )
}
