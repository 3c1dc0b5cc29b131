/*
 * Supplies per-species visual defaults for patient filter chips, one enum entry per species plus
 * an UNKNOWN fallback. Each entry carries composable lambdas rather than plain values, because the
 * theme colors and the drawable painter can only be resolved inside a composition. A chip reads an
 * entry, invokes its icon, containerColor and contentColor lambdas, and passes its current
 * selection state to border to get the stroke to draw. No entry overrides the two color lambdas,
 * so every chip takes its fill and content colors from the theme's primaryContainer and
 * onPrimaryContainer roles.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R

/**
 * Callers must invoke these lambdas from composable code. The border lambda is the only one that
 * depends on chip state: it takes the selected flag and returns the stroke for that state.
 */
internal enum class PatientChipsDefaults(
    val icon: @Composable () -> Unit,
    val containerColor: @Composable () -> Color = { MaterialTheme.colorScheme.primaryContainer },
    val contentColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer },
    val border: @Composable ((Boolean) -> BorderStroke),
) {
    // All five entries repeat this border block verbatim, so a change to the chip outline has to
    // be made in each entry. The outline uses the onPrimaryContainer color at 0.4 alpha when
    // unselected and at full opacity when selected, always 2.dp wide, with enabled fixed to true
    // so the disabled styling never applies. For example, selected = false yields a 2.dp stroke at
    // 40% opacity. The icon passes a null contentDescription, so screen readers skip it, and only
    // the drawable differs between entries, with UNKNOWN using ic_question.
    DOG(
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = borderColor().copy(alpha = 0.4f),
                selectedBorderColor = borderColor(),
                borderWidth = 2.dp,
            )
        },
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_dog),
                contentDescription = null,
                modifier = Modifier.size(SansS),
            )
        }
    ),
    CAT(
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = borderColor().copy(alpha = 0.4f),
                selectedBorderColor = borderColor(),
                borderWidth = 2.dp,
            )
        },
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_cat),
                contentDescription = null,
                modifier = Modifier.size(SansS),
            )
        }
    ),
    HORSE(
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = borderColor().copy(alpha = 0.4f),
                selectedBorderColor = borderColor(),
                borderWidth = 2.dp,
            )
        },
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_horse),
                contentDescription = null,
                modifier = Modifier.size(SansS),
            )
        }
    ),
    MUSTELINA(
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = borderColor().copy(alpha = 0.4f),
                selectedBorderColor = borderColor(),
                borderWidth = 2.dp,
            )
        },
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_mustelina),
                contentDescription = null,
                modifier = Modifier.size(SansS),
            )
        }
    ),
    UNKNOWN(
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = borderColor().copy(alpha = 0.4f),
                selectedBorderColor = borderColor(),
                borderWidth = 2.dp,
            )
        },
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_question),
                contentDescription = null,
                modifier = Modifier.size(SansS),
            )
        }
    );
}
