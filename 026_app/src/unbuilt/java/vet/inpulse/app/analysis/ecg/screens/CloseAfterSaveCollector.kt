/*
 * Closes the analysis windows after a save when shouldCloseAfterSaved is set. It uses the
 * closeAnalysisWindows helper with the given window manager and controller.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

internal class CloseAfterSaveCollector(
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val windowManager: WindowManager,
    private val windowController: WindowController,
) : FlowCollector<Uuid> {
    /**
     * The Uuid is ignored, and when the flag is false the emission does nothing.
     */
    override suspend fun emit(value: Uuid) {
        if (shouldCloseAfterSaved.value) {
            closeAnalysisWindows(
                windowManager = windowManager,
                windowController = windowController,
            )
        }
    }
}
