/*
 * Renders the record's download action as an icon button. Clicking it calls
 * viewModel.downloadData. The button is disabled while isDownloadingRecordData is true, and its
 * icon follows downloadProgress: an error icon after a failed download, otherwise a download icon.
 * Both state values are read during composition, so when either changes, this button recomposes.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class NibpRecordProfileScreenContent41(
    private val viewModel: NibpRecordProfileViewModel,
    private val isDownloadingRecordData: State<Boolean>,
    private val downloadProgress: State<SyncDownloadProgress>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // Remembered per viewModel, so the bound method reference is created once and reused
        // across recompositions instead of being rebuilt each time.
        val onClick =
            remember(
                viewModel,
                {
                    viewModel::downloadData
                },
            )
        // Disabled while record data downloads, so a second download cannot start meanwhile.
        IconButton(
            onClick = onClick,
            enabled = !isDownloadingRecordData.value,
            content = {
                // A failed download shows an error icon instead of the download icon
                if (downloadProgress.value is SyncDownloadProgress.Error) {
                    // Only the error icon gets 8.dp of end padding, and neither icon has a content
                    // description.
                    Icon(
                        imageVector = Icons.Default.Error,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                } else {
                    // Shown for every progress value other than Error, including while a download
                    // is still running.
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = null,
                    )
                }
            },
        )
    }
}
