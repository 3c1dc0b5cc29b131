/*
 * Shows the reset and accept icons for the logo crop screen, both acting on the same CropState.
 * Reset calls reset on it, and accept calls done with true.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.attafitamim.krop.core.crop.CropState

internal class EstablishmentCropResetAndAcceptButtons(
    private val cropState: CropState
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = {
            cropState.reset()
        }) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }

        IconButton(
            onClick = { cropState.done(true) },
            enabled = !cropState.accepted,
        ) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
    }
}
