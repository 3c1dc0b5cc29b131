/*
 * Composable lambda that labels a Size with Size.toString(), no custom formatting.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size

internal val defaultRulerSizeLabel: @Composable (Size) -> String = { it.toString() }
