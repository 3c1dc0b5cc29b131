/*
 * Builds a 2 dp filter chip border from one theme color, shown at full strength when the chip is
 * selected and faded when it is not.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Private, so only chipBorder6 in this file can call it.
 */
@Composable
private fun PatientChipsDefaults.borderColor6(): Color = MaterialTheme.colorScheme.onPrimaryContainer

/**
 * Unselected chips get the same color at alpha 0.4, and enabled is fixed to true.
 */
@Composable
fun PatientChipsDefaults.chipBorder6(selected: Boolean): BorderStroke = FilterChipDefaults.filterChipBorder(
    enabled = true,
    selected = selected,
    selectedBorderColor = borderColor6(),
    borderColor = borderColor6().copy(alpha = 0.4f),
    borderWidth = 2.dp,
)
