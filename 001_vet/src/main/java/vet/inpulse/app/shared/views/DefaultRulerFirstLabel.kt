/*
 * Composable lambda that labels a Float with its plain toString() text.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.Composable

internal val defaultRulerFirstLabel: @Composable (Float) -> String = { it.toString() }
