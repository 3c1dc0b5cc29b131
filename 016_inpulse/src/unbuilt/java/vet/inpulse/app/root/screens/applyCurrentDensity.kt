/*
 * Calls setCurrentDensity on the given Density from a suspending context.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.Density

suspend fun applyCurrentDensity(density: Density) {
    density.setCurrentDensity()
}
