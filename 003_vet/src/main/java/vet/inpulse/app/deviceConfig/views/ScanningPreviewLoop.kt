/*
 * Turns the scanning flag on for one second and off for a quarter second, repeating until the
 * calling coroutine is cancelled.
 */
package vet.inpulse.app.deviceConfig.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.scanningPreviewLoop(scanningState: MutableStateFlow<Boolean>) {
    // Toggle scanning animation for the Compose preview
    while (isActive) {
        scanningState.update { true }
        delay(1_000)
        scanningState.update { false }
        delay(250)
    }
}
