/*
 * Collects Uuid values from a flow: each emission rereads the close-after-save flag and, if it is
 * set, closes windows through EcgAnalysisScreen.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

// Closes the analysis windows once a save completes, if closing after save was requested.
internal class ShouldCloseCollector<T>(
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val windowManager: WindowManager,
    private val windowController: WindowController
) : FlowCollector<Uuid> {
    /**
     * The emitted Uuid is ignored; the flag is read at each emission, so changes made after
     * collection starts still apply.
     */
    override suspend fun emit(value: Uuid) {
        if (EcgAnalysisScreen.readShouldCloseAfterSaved(shouldCloseAfterSaved)) {
            EcgAnalysisScreen.closeAnalysisWindows(windowManager, windowController)
        }
    }
}
