/*
 * Opens the last release notes dialog in a new coroutine, but only while the observed state says
 * the notes have not been seen yet.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

internal class LastReleaseNotesLauncher(
    private val scope: CoroutineScope,
    private val hasSeenLastReleaseNotes: State<Boolean>,
    private val lastReleaseNotesController: DialogController,
    private val persistentFlags: PersistentFlags,
) {

    /**
     * The state is read when called, so each call made while it is still false launches another
     * opener coroutine.
     */
    operator fun invoke() {
        if (!hasSeenLastReleaseNotes.value) {
            scope.launch {
                LastReleaseNotesOpener(
                    lastReleaseNotesController,
                    persistentFlags,
                )()
            }
        }
    }
}
