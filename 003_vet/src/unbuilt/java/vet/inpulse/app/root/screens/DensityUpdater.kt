/*
 * Passes the held density to setCurrentDensity each time it is invoked.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.Density

internal class DensityUpdater(private val density: Density) {

    operator fun invoke() {
        setCurrentDensity(density)
    }
}
