/*
 * Shows the first of an owner's phone numbers as a single text cell in a column, or a localized
 * placeholder when the owner has none.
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

internal class OwnerPhoneCell(private val item: TelemedicineOwnerItem) {
    @Composable
    operator fun ColumnScope.invoke(): Unit = with(item) {
        // firstOrNull returns null for an empty list, so an owner with no numbers gets the
        // placeholder. With two numbers, only the first is shown and the second is ignored.
        Text(
            text = ownerInfo.phoneNumbers.firstOrNull() ?: stringResource(Res.string.empty_phone),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis
        )
    }
}
