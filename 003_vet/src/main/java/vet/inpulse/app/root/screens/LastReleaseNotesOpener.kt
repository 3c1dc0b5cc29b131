/*
 * Opens the release notes dialog, then records in persistent flags that a fixed version's notes
 * were seen.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

internal class LastReleaseNotesOpener(
    private val lastReleaseNotesController: DialogController,
    private val persistentFlags: PersistentFlags,
) {

    suspend operator fun invoke() {
        lastReleaseNotesController.open()
        // Runs only after open() returns normally, so a failure while opening leaves the flag
        // unset.
        persistentFlags.setHasSeenWhatsNewForVersion("25.4.1")
    }
}
