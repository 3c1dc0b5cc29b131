/*
 * Defines small private building blocks for a filters row: a clear-filters text, a favorites label
 * and four icons. None takes parameters or holds state. Each reads its text from string resources
 * and its colors and type from the current MaterialTheme when composed. The four icons share one
 * look: 18dp with the onSurfaceVariant tint.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.favorites

import org.jetbrains.compose.resources.stringResource

/**
 * As a RowScope extension, this can be called only inside a Row's content lambda.
 */
@Composable
private fun RowScope.ClearFiltersText() {
    Text(
        text = stringResource(Res.string.clear_filters),
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun SettingsSystemDaydreamIcon() {
    // A null contentDescription marks the icon as decorative to accessibility services, so its
    // meaning has to come from nearby text.
    Icon(
        Icons.Default.SettingsSystemDaydream,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun PetsIcon() {
    Icon(
        Icons.Default.Pets,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun FavoritesLabel() {
    // bodyMedium makes this label larger than the bodySmall clear-filters text.
    Text(
        text = stringResource(Res.string.favorites),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun LockIcon() {
    // Also decorative, with the same 18dp size and tint as the other icons here.
    Icon(
        Icons.Default.Lock,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun HighlightOffIcon() {
    // Also decorative; its size and tint repeat the other icons, so a change to that look must be
    // made in each of the four.
    Icon(
        Icons.Default.HighlightOff,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
