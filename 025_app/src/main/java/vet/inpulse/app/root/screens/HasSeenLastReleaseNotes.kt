/*
 * Sets the produced state to whether the stored seen-release-notes version matches the fixed
 * version string that RootScreen writes back after showing the notes.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.ProduceStateScope

import vet.inpulse.app.settings.PersistentFlags

internal suspend fun ProduceStateScope<Boolean>.hasSeenLastReleaseNotes(
	persistentFlags: PersistentFlags,
) {
	val releaseVersionCode = persistentFlags.getHasSeenWhatsNewForVersion()

	value = releaseVersionCode == "26.4.4"
}
