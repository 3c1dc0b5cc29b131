/*
 * When invoked while the shared state says the latest release notes are unseen, opens their dialog
 * in a coroutine on the given scope and then records in the persistent flags that they were shown.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

private class LastReleaseNotesEffect(
    private val scope: CoroutineScope,
    private val hasSeenLastReleaseNotes: State<Boolean>,
    private val lastReleaseNotesController: DialogController,
    private val persistentFlags: PersistentFlags,
) {
    operator fun invoke() {
        if (!hasSeenLastReleaseNotes.value) {
            // The flag is written in the same coroutine, only after open() returns.
            scope.launch {
                lastReleaseNotesController.open()

                // Remember that the release notes of this version have been shown
                persistentFlags.setHasSeenWhatsNewForVersion("26.4.4")
            }
        }
    }
}
