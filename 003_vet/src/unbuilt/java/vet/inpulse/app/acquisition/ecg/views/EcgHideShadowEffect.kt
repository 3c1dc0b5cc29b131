/*
 * Calls hideShadow with the shared flags each time eventMemory emits, for as long as this stays
 * composed.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

@Composable
internal fun ecgHideShadowEffect(
    eventMemory: SharedFlow<Unit>,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>
) {
    LaunchedEffect(Unit) {
        // collectLatest cancels the block still running for an older signal when a newer one
        // arrives.
        eventMemory.collectLatest {
            hideShadow(canHide, isIconsVisible)
        }
    }
}
