/*
 * Sets the produced Boolean state to true only when the stored what's-new version equals "26.3.3";
 * any other stored value yields false.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.ProduceStateScope

import vet.inpulse.app.settings.PersistentFlags

private suspend fun ProduceStateScope<Boolean>.collectHasSeenLastReleaseNotes(persistentFlags: PersistentFlags) {
    value = persistentFlags.getHasSeenWhatsNewForVersion() == "26.3.3"
}
