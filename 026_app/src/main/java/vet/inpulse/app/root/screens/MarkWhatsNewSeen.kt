/*
 * Opens the release-notes dialog and then stores "26.3.3" as the seen version, which is the same
 * string the seen-check compares against.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

private suspend fun markWhatsNewSeen(
    lastReleaseNotesController: DialogController,
    persistentFlags: PersistentFlags,
) {
    lastReleaseNotesController.open()
    // Version whose release notes the dialog presents
    persistentFlags.setHasSeenWhatsNewForVersion("26.3.3")
}
