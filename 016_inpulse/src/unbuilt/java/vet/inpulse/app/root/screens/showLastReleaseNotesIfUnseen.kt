/*
 * Reads the seen flag once. If the last release notes have not been seen, it starts opening them
 * and does not wait for the result.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

suspend fun showLastReleaseNotesIfUnseen(
    scope: CoroutineScope,
    hasSeenLastReleaseNotes: State<Boolean>,
    lastReleaseNotesController: DialogController,
    persistentFlags: PersistentFlags,
) {
    if (!hasSeenLastReleaseNotes.value) {
        // Launching in the given scope lets this function return at once, while the dialog opens
        // in its own coroutine.
        scope.launch {
            lastReleaseNotesController.openLastReleaseNotes(persistentFlags)
        }
    }
}
