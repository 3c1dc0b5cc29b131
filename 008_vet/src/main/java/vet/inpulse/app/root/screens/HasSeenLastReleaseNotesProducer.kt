/*
 * Reports true only when the stored what's-new flag matches the current release-notes version.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.ProduceStateScope
import vet.inpulse.app.settings.PersistentFlags

internal suspend fun ProduceStateScope<Boolean>.hasSeenLastReleaseNotesProducer(
  persistentFlags: PersistentFlags
) {
  val lastReleaseNotesVersion = "26.1.0"
  // Exact string match, so an older or absent stored version yields false.
  value = persistentFlags.getHasSeenWhatsNewForVersion() == lastReleaseNotesVersion
}
