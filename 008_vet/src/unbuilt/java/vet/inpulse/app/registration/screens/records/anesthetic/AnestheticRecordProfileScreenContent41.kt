/*
 * Shows the record-data download action: an icon button that calls the view model's
 * onDownloadRecordData, stays disabled while a download runs, and shows an error icon instead of
 * the download icon when the sync progress is an error; the AnimatedVisibilityScope receiver is
 * not used.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

@Suppress("NOTHING_TO_INLINE")
internal class AnestheticRecordProfileScreenContent41(
    private val viewModel: AnestheticRecordProfileViewModel,
    private val isDownloadingRecordData: State<Boolean>,
    private val downloadProgress: State<SyncDownloadProgress>
) : @Composable (AnimatedVisibilityScope.() -> Unit) {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) {
        val onDownloadRecordData = remember(viewModel) { viewModel::onDownloadRecordData }
        // Reading isDownloadingRecordData.value here makes the button recompose and enable again
        // once that state turns false.
        IconButton(onClick = onDownloadRecordData, enabled = !isDownloadingRecordData.value) {
            // Only the Error variant selects the error icon, with end padding; every other
            // progress value shows the plain download icon.
            if (downloadProgress.value is SyncDownloadProgress.Error) {
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp)
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = null,
                )
            }
        }
    }
}
