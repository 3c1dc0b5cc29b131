/*
 * Shows the owner's email as one body-text cell in a Column, substituting a localized placeholder
 * when no email is stored.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_email
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun ColumnScope.OwnerEmailCell(
    ownerInfo: TelemedicineOwnerItem,
) {
    Text(
        text = ownerInfo.ownerInfo.email ?: stringResource(Res.string.empty_email),
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
    )
}
