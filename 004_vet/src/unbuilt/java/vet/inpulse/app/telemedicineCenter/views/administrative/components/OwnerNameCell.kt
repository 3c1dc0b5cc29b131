/*
 * Shows the owner's name as body text in a Column cell, ellipsized if it overflows its bounds.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun ColumnScope.OwnerNameCell(
    ownerInfo: TelemedicineOwnerItem,
) {
    Text(
        text = ownerInfo.ownerInfo.name,
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
    )
}
