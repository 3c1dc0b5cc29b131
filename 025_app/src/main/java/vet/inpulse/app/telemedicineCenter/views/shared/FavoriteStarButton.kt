/*
 * Draws a favorite star and a clickable version of it, both driven by one isFavorite flag. True
 * gives a filled yellow star; false gives an outlined star in the theme's onSurfaceVariant color.
 * The button holds no state: the caller keeps the flag and must flip it in onClick.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.set_as_favorite
import zalnenex.app.generated.resources.unmark_as_favorite
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

@Composable
fun FavoriteStarIcon(isFavorite: Boolean, modifier: Modifier = Modifier) {
	// The icon has no description of its own; FavoriteStarIconButton supplies the label through
	// InpTooltipView instead.
	Icon(
		imageVector = if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
		contentDescription = null,
		modifier = modifier,
		tint = if (isFavorite) Color.Yellow else MaterialTheme.colorScheme.onSurfaceVariant,
	)
}

@Composable
fun FavoriteStarIconButton(
	isFavorite: Boolean,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
) {
	// The label names the action a click performs, so it reads unmark when the star is already a
	// favorite.
	InpTooltipView(
		contentDescription = if (isFavorite) stringResource(Res.string.unmark_as_favorite)
		else stringResource(Res.string.set_as_favorite),
	) {
		// The caller's modifier and enabled flag go to the button, not the icon, so sizing and
		// disabling apply to the whole clickable area.
		IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
			FavoriteStarIcon(isFavorite = isFavorite)
		}
	}
}
