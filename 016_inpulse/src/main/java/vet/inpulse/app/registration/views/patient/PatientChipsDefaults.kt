/*
 * Supplies per-species styling for Material 3 filter chips as one enum constant per species, each
 * holding composable lambdas for icon, container color, content color and border. A chip reads
 * these by calling the lambdas during composition, so colors come from the MaterialTheme active at
 * that moment rather than being fixed when the enum is created. No constant overrides the
 * container or content colors, so every chip uses primaryContainer and onPrimaryContainer. Every
 * icon passes a null contentDescription.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Horse
import org.jetbrains.compose.resources.painterResource
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cat
import zalnenex.app.generated.resources.dog
import zalnenex.app.generated.resources.ferret
import zalnenex.app.generated.resources.unknown_species

internal enum class PatientChipsDefaults(
    val icon: @Composable () -> Unit,
    val containerColor: @Composable () -> Color = { MaterialTheme.colorScheme.primaryContainer },
    val contentColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer },
    val border: @Composable (selected: Boolean) -> BorderStroke,
) {
    // The border block is repeated unchanged in all five constants, so changing the border color,
    // alpha or width means editing every constant. Icons differ in source: HORSE uses a
    // FontAwesome vector, and the others use generated drawable resources through painterResource.
    DOG(
        icon = { Icon(painter = painterResource(Res.drawable.dog), contentDescription = null) },
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                selectedBorderColor = borderColor(),
                borderColor = borderColor().copy(alpha = 0.4f),
                borderWidth = 2.dp,
                enabled = true,
                selected = selected,
            )
        },
    ),
    CAT(
        icon = { Icon(painter = painterResource(Res.drawable.cat), contentDescription = null) },
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                selectedBorderColor = borderColor(),
                borderColor = borderColor().copy(alpha = 0.4f),
                borderWidth = 2.dp,
                enabled = true,
                selected = selected,
            )
        },
    ),
    HORSE(
        icon = { Icon(imageVector = FontAwesomeIcons.Solid.Horse, contentDescription = null) },
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                selectedBorderColor = borderColor(),
                borderColor = borderColor().copy(alpha = 0.4f),
                borderWidth = 2.dp,
                enabled = true,
                selected = selected,
            )
        },
    ),
    MUSTELINA(
        icon = { Icon(painter = painterResource(Res.drawable.ferret), contentDescription = null) },
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                selectedBorderColor = borderColor(),
                borderColor = borderColor().copy(alpha = 0.4f),
                borderWidth = 2.dp,
                enabled = true,
                selected = selected,
            )
        },
    ),
    UNKNOWN(
        icon = { Icon(painter = painterResource(Res.drawable.unknown_species), contentDescription = null) },
        border = { selected ->
            val borderColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer }
            FilterChipDefaults.filterChipBorder(
                selectedBorderColor = borderColor(),
                borderColor = borderColor().copy(alpha = 0.4f),
                borderWidth = 2.dp,
                enabled = true,
                selected = selected,
            )
        },
    )
}
