/*
 * Builds the same 2 dp chip border as chipBorder6 but takes its color from the internal
 * borderColor7.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Selected chips get the full color, and unselected chips get it at alpha 0.4.
 */
@Composable
fun PatientChipsDefaults.chipBorder7(selected: Boolean): BorderStroke = FilterChipDefaults.filterChipBorder(
    enabled = true,
    selected = selected,
    selectedBorderColor = borderColor7(),
    borderColor = borderColor7().copy(alpha = 0.4f),
    borderWidth = 2.dp,
)
