/*
 * Sets the produced Boolean state to whether the stored flag equals "25.4.1".
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.ProduceStateScope

import vet.inpulse.app.settings.PersistentFlags

internal suspend fun ProduceStateScope<Boolean>.loadHasSeenLastReleaseNotes(
    persistentFlags: PersistentFlags
) {
    value = persistentFlags.getHasSeenWhatsNewForVersion() == "25.4.1"
}
