/*
 * Collects lists of open window references and keeps a Compose state flag that is true when any
 * window shows the comments-and-conclusion screen.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.window.WindowRef

internal class WindowsListCollector(
    private val hasCommentsAndConclusionScreen: MutableState<Boolean>
) : FlowCollector<List<WindowRef>> {
    override suspend fun emit(value: List<WindowRef>) {
        // Each emission overwrites the flag, so an empty list sets it to false.
        hasCommentsAndConclusionScreen.value = value.any { it.screen is CommentsAndConclusionScreen }
    }
}
