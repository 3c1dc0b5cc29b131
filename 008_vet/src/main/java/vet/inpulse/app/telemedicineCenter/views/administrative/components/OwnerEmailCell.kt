/*
 * Shows an owner's email as a single text cell in a column, or a localized placeholder when the
 * email is missing.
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

/**
 * Holds one owner item. invoke is a member extension on ColumnScope, so it can be called only
 * where both this cell and a column scope are receivers.
 */
internal class OwnerEmailCell(private val item: TelemedicineOwnerItem) {
    @Composable
    operator fun ColumnScope.invoke(): Unit = with(item) {
        // The elvis operator swaps in the placeholder only when email is null; any non-null value
        // is shown unchanged.
        Text(
            text = ownerInfo.email ?: stringResource(Res.string.empty_email),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis
        )
    }
}
