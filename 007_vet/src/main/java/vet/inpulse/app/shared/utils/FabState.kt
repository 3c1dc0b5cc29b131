package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Holds the floating action button content as Compose state, so replacing it recomposes readers.
 */
class FabState {
    val fab: MutableState<(@Composable () -> Unit)?> = mutableStateOf(null)
    /**
     * Null clears the slot, so a screen can remove its button when it leaves.
     */
    fun setFab(fab: (@Composable () -> Unit)?) {
        this.fab.value = fab
    }
}
