/*
 * Shows a single phone number for the owner as body text in a Column cell, falling back to a
 * localized placeholder when there is none.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_phone
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun ColumnScope.OwnerPhoneCell(
    ownerInfo: TelemedicineOwnerItem,
) {
    Text(
        text = ownerInfo.ownerInfo.phoneNumbers.firstOrNull() ?: stringResource(Res.string.empty_phone),
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
    )
}
