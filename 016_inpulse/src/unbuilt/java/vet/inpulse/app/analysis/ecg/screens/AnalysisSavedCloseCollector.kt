/*
 * Flow collector that closes the analysis windows through closeAnalysisWindows, using the held
 * window manager and controller. It reads shouldCloseAfterSaved at each emitted Uuid, so only
 * emissions that arrive while the flag is true close anything. The Uuid value itself is never
 * inspected.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

internal class AnalysisSavedCloseCollector(
  private val shouldCloseAfterSaved: MutableState<Boolean>,
  private val windowManager: WindowManager,
  private val windowController: WindowController
) : FlowCollector<Uuid> {
  override suspend fun emit(value: Uuid) {
    if (shouldCloseAfterSaved.value) {
      closeAnalysisWindows(
        windowManager = windowManager,
        windowController = windowController
      )
    }
  }
}
