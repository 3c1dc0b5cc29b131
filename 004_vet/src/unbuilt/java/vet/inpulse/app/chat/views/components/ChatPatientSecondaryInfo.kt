/*
 * Composes three optional patient rows for birthdate, weight and owner. Each row pairs a Material
 * icon with a localized label that is reused as its accessibility description. A missing value
 * shows as a hyphen, so all three rows appear even for sparse records.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.birthdate_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.stringResource

internal class ChatPatientSecondaryInfo(
    private val birthdate: String?,
    private val iconSize: Dp,
    private val weight: Float?,
    private val ownerName: String?,
) {
    @Composable
    operator fun invoke() {
        // isNullOrBlank treats null, empty and whitespace-only dates alike as missing. A present
        // date is shown exactly as given, with no parsing or formatting.
        PatientInfoRow(
            value = if (birthdate.isNullOrBlank()) "-" else birthdate,
            label = stringResource(Res.string.birthdate_text),
            contentDescription = stringResource(Res.string.birthdate_text),
            iconSize = iconSize,
            icon = Icons.Default.Cake
        )
        // Uses Float's toString, so 12.5f becomes "12.5 kg" and 12f becomes "12.0 kg". Only null
        // yields the hyphen, so a zero weight still prints "0.0 kg".
        PatientInfoRow(
            value = if (weight != null) "$weight kg" else "-",
            label = stringResource(Res.string.weight_text),
            contentDescription = stringResource(Res.string.weight_text),
            iconSize = iconSize,
            icon = Icons.Default.Balance
        )
        // As with birthdate, an empty or whitespace-only owner name falls back to the hyphen.
        PatientInfoRow(
            value = if (ownerName.isNullOrBlank()) "-" else ownerName,
            label = stringResource(Res.string.owner_text),
            contentDescription = stringResource(Res.string.owner_text),
            iconSize = iconSize,
            icon = Icons.Default.Person
        )
    }
}
