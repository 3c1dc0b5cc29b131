package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.shared.window.WindowManager

/**
 * Feeds every window list emitted by the window manager into the given state flag; it owns no
 * scope and never cancels itself.
 */
class WindowsCollectionEffect(
    private val windowManager: WindowManager,
    private val hasCommentsAndConclusionScreen: MutableState<Boolean>,
) {
    // Collecting a StateFlow never completes; this runs until the calling scope is cancelled.
    suspend fun collectWindows() {
        windowManager.windows.collect(
            WindowsCollector(hasCommentsAndConclusionScreen),
        )
    }
}
