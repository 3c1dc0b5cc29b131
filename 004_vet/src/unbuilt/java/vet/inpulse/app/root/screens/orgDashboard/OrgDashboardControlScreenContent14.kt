/*
 * Draws the top bar shown over a crop editor: Close calls cropState.done(false), Refresh calls
 * reset, and Done calls cropState.done(true). Each handler is remembered against the constructor's
 * cropState, so a new state instance gets new handlers.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.attafitamim.krop.core.crop.CropState

class OrgDashboardControlScreenContent14(
    private val cropState: CropState,
) {

    @Composable
    operator fun invoke(it: CropState) {
        val onCancel = remember(cropState) {
            object : Function0<Unit> {
                override fun invoke() {
                    // Passing false ends cropping without accepting, unlike the Done button below,
                    // which passes true.
                    cropState.done(false)
                }
            }
        }

        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onCancel) {
                    Icon(Icons.Default.Close, null)
                }
            },
            actions = {
                val onReset = remember(cropState) {
                    object : Function0<Unit> {
                        override fun invoke() {
                            // Only resets the crop state; the editor stays open because done is
                            // not called.
                            cropState.reset()
                        }
                    }
                }
                IconButton(onReset) {
                    Icon(Icons.Default.Refresh, null)
                }
                val onDone = remember(cropState) {
                    object : Function0<Unit> {
                        override fun invoke() {
                            cropState.done(true)
                        }
                    }
                }
                IconButton(onDone, enabled = !cropState.accepted) {
                    Icon(Icons.Default.Done, null)
                }
            },
        )
    }
}
