package vet.inpulse.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Custom warning color palette.
 */
data class WarningColors(
    val warning: Color,
    val warningContainer: Color,
    val onWarning: Color,
    val onWarningContainer: Color
)
