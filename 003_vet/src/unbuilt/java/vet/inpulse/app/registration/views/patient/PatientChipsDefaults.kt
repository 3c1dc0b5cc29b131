/*
 * Describes the chips offered when choosing a patient's species. Each entry draws its own icon
 * from a drawable resource and shares the default color and border lambdas. Those lambdas read
 * MaterialTheme when invoked, so a chip must call them during composition to get theme-correct
 * values.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R

/**
 * Styles are stored as composable lambdas rather than values because theme colors can only be read
 * inside composition. For example, border(false) gives a 2dp onPrimaryContainer stroke at 40%
 * alpha, and border(true) gives the same stroke at full opacity.
 */
enum class PatientChipsDefaults(
    val icon: @Composable () -> Unit,
    val containerColor: @Composable () -> Color = { MaterialTheme.colorScheme.primaryContainer },
    val contentColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimaryContainer },
    val border: @Composable (Boolean) -> BorderStroke = { selected ->
        // The border always follows onPrimaryContainer, independent of the chip's content color
        val borderColor = @Composable { MaterialTheme.colorScheme.onPrimaryContainer }
        FilterChipDefaults.filterChipBorder(
            borderColor = borderColor().copy(alpha = 0.4f),
            selectedBorderColor = borderColor(),
            enabled = true, selected = selected,
            borderWidth = 2.dp,
        )
    }
) {
    // Every entry overrides only the icon, so all five chips share the same colors and border.
    DOG(
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_dog),
                contentDescription = "Dog",
            )
        },
    ),
    CAT(
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_cat),
                contentDescription = "Cat",
            )
        },
    ),
    HORSE(
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_horse),
                contentDescription = "Horse",
            )
        },
    ),
    MUSTELINA(
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_mustelina),
                contentDescription = "Ferns",

                )
        },
    ),
    UNKNOWN(
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_ah),
                contentDescription = "Unknown",
            )
        },
    )
}
