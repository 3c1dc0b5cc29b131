/*
 * Opens the given dialog, then marks the what's-new notes for a fixed version as seen in
 * persistent flags.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.shared.window.DialogController

private suspend fun showWhatsNewRelease(
    lastReleaseNotesController: DialogController,
    persistentFlags: PersistentFlags
) {
    lastReleaseNotesController.open()
    persistentFlags.setHasSeenWhatsNewForVersion("26.0.3")
}
