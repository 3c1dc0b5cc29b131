/*
 * Builds a composable top app bar for an image cropper, bound to one CropState captured when the
 * bar is built. Its close, reset and accept buttons call done(false), reset() and done(true) on
 * that state. Each click handler is remembered with cropState as the key. Recomposition therefore
 * reuses the same lambdas until a different state object is passed. The accept button's enabled
 * flag is read from cropState.accepted, so it follows that value whenever the actions recompose.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.attafitamim.krop.core.crop.CropState

// Top bar of the image cropper; acts on the captured crop state, not on the lambda argument.
@OptIn(ExperimentalMaterial3Api::class)
internal fun logoCropperTopBar(cropState: CropState): @Composable (CropState) -> Unit = {
    TopAppBar(
        title = { Text("Corte") },
        navigationIcon = {
            val onClose = remember(cropState) { { cropState.done(false) } }
            IconButton(onClick = onClose) {
                // Close ends cropping through done(false), the counterpart of done(true) on the
                // accept button.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Sair do corte"
                )
            }
        },
        actions = {
            val onReset = remember(cropState) { { cropState.reset() } }
            IconButton(onClick = onReset) {
                // Reset calls cropState.reset() and has no enabled condition, so it stays
                // clickable even after acceptance.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Reiniciar imagem"
                )
            }
            val onAccept = remember(cropState) { { cropState.done(true) } }
            IconButton(
                onClick = onAccept,
                enabled = !cropState.accepted
            ) {
                // Accept is clickable only while cropState.accepted is false, so done(true) cannot
                // be triggered again from here once accepted.
                Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = "Confirmar imagem"
                )
            }
        }
    )
}
