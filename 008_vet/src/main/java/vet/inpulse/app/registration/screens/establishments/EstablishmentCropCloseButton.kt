/*
 * Shows a close icon for the logo crop screen that ends the crop session by calling done with
 * false on the shared CropState, so nothing is accepted.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.attafitamim.krop.core.crop.CropState

internal class EstablishmentCropCloseButton(
    private val cropState: CropState,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            cropState.done(false)
        }) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}
