/*
 * Supplies the content for an AnimatedContent slot with a Boolean target. It draws the download
 * progress view from the captured downloadProgress state.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class AnestheticRecordProfileScreenContent513(private val downloadProgress: State<SyncDownloadProgress>) :
    @Composable() ((AnimatedContentScope, Boolean) -> Unit) {
    /**
     * The Boolean target is ignored, so both animated states render the same progress view.
     */
    @Composable
    operator override fun invoke(animatedContentScope: AnimatedContentScope, it: Boolean) {
        StreamDownloadProgressView(progress = `content$lambda$4`(downloadProgress))
    }
}
