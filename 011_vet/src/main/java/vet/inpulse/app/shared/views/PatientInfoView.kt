/*
 * Draws a patient badge: an icon tinted with the content color, beside a column showing the name,
 * an optional custom species name and an optional breed.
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
    // A null species is not UNKNOWN, so a null species never shows the custom species name.
    val isUnknownSpecies = species == KnownSpecies.UNKNOWN
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is always drawn, even when showNames is false, which leaves an icon-only badge.
        icon(contentColor)
        // Toggling showNames animates the text column in or out instead of removing it at once.
        AnimatedVisibility(showNames) {
            Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text,
                    color = contentColor,
                    style = textStyle
                )
                // Both conditions are required, so a custom name passed with a known species is
                // ignored.
                if (isUnknownSpecies && customSpeciesName != null) {
                    Text(
                        customSpeciesName,
                        color = contentColor,
                        style = textStyle,
                    )
                }
                // An empty or whitespace-only breed is hidden, just like a null one.
                if (!breed.isNullOrBlank()) {
                    Text(
                        breed,
                        color = contentColor,
                        style = textStyle,
                    )
                }
            }
        }
    }
}
