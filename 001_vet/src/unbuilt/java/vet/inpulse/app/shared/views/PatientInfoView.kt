/*
 * Draws a row with an icon and a column of up to three text lines: the main text, a custom species
 * name and a breed. The icon gets contentColor so it matches the text tint. The column animates in
 * and out as showNames changes, while the icon stays shown.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.KnownSpecies

@Composable
fun PatientInfoView(
    modifier: Modifier,
    icon: @Composable (Color) -> Unit,
    text: String,
    breed: String?,
    customSpeciesName: String? = null,
    species: KnownSpecies?,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    showNames: Boolean = true
) {
    // Only the exact UNKNOWN value counts, so a null species gives false and the custom name stays
    // hidden.
    val isUnknownSpecies = species == KnownSpecies.UNKNOWN
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon(contentColor)
        // When showNames is false, only the icon is left in the row once the exit animation ends.
        AnimatedVisibility(visible = showNames) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = text,
                    color = contentColor,
                    style = textStyle
                )
                // A custom name is dropped for any known or null species, even when one is passed.
                if (isUnknownSpecies && customSpeciesName != null) {
                    Text(
                        text = customSpeciesName,
                        color = contentColor,
                        style = textStyle
                    )
                }
                // A null, empty or whitespace-only breed such as "  " adds no line, so the column
                // may hold only the main text.
                if (breed != null && breed.isNotBlank()) {
                    Text(
                        text = breed,
                        color = contentColor,
                        style = textStyle
                    )
                }
            }
        }
    }
}
