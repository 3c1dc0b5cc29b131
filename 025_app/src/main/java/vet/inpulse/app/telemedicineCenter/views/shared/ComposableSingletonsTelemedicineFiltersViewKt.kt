/*
 * Holds fixed composable lambdas, created once as fields of a single object, that supply small
 * icons and text labels for the telemedicine filter controls. No field keeps any state, so callers
 * can reuse the same instance as slot content. All four icons share an 18.dp size and the
 * onSurfaceVariant tint, which keeps them visually consistent with the labels.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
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

// Shared composable lambdas used by the telemedicine filters view.
internal object ComposableSingletonsTelemedicineFiltersViewKt {
    /**
     * Decorative icon: with a null content description, accessibility services skip it, so its
     * meaning must come from nearby text.
     */
    internal val lambda691226724: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.SettingsSystemDaydream, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Same size and tint as the other icons, so swapping one for another does not change the
     * layout.
     */
    internal val lambda796033426: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Pets, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The label is resolved through stringResource during composition, so it follows the current
     * locale. The 8.dp start padding keeps a gap at its leading edge.
     */
    internal val lambda2128708185: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.favorites), modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }

    // Content of the "clear filters" text button.
    internal val lambda1861660465: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.clear_filters), style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Another decorative icon with a null description, like the others.
     */
    internal val lambda488602447: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Same 18.dp size and tint as the other icons, so it lines up with them.
     */
    internal val lambda975872826: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.HighlightOff, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
