/*
 * Draws one StreamDownloadProgressView per entry in a shared map of sync download progresses keyed
 * by Uuid, and redraws when that State's map changes.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

@Composable
private fun AnimatedContentScope.DownloadProgressesContent(
    downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>>,
) {
    // Keys are ignored, entries follow the map's own iteration order, and an empty map draws
    // nothing.
    downloadsProgresses.value.forEach { progress ->
        StreamDownloadProgressView(progress.value)
    }
}
