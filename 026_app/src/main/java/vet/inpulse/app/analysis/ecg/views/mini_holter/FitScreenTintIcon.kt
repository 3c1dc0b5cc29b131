/*
 * Draws the Material FitScreen icon in the given color. The null content description gives it no
 * text for accessibility services.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun FitScreenTintIcon(color: Color) = Icon(Icons.Default.FitScreen, null, tint = color)
