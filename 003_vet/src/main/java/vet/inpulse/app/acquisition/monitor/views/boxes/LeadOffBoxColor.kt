/*
 * Pairs the text and background colors that paint one lead-off badge.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.ui.graphics.Color

data class LeadOffBoxColor(
    val foregroundColor: Color,
    val backgroundColor: Color
)
