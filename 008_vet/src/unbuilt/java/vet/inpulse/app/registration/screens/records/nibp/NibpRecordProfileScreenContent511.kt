/*
 * Shows download progress inside animated content by passing the current value of the progress
 * state, which may be null, to StreamDownloadProgressView.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class NibpRecordProfileScreenContent511(
    private val downloadProgress: State<SyncDownloadProgress?>
) {
    @Composable
    operator fun invoke(
        content: AnimatedContentScope,
        value: Boolean,
    ) {
    StreamDownloadProgressView(downloadProgress.value)
}
}
