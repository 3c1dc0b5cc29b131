/*
 * Builds the download, delete and save actions for an ECG record profile. Each button is shown or
 * enabled from State values passed in by the caller. Download and save call the view model
 * directly, while delete only sets a confirmation flag that the caller owns and must act on.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

@Composable
private fun RowScope.EcgRecordProfileActions(
    viewModel: EcgRecordProfileViewModel,
    isDownloadable: State<Boolean>,
    isDownloadingRecordData: State<Boolean>,
    screen: EcgRecordProfileScreen,
    downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>>,
    isPersisted: State<Boolean>,
    confirmExamDeleteDialog: MutableState<Boolean>,
    hasChanges: State<Boolean>,
) {
    AnimatedVisibility(isDownloadable.value) {
        // Disabled while record data is downloading, so this button cannot start another download
        // during one.
        IconButton(onClick = viewModel::downloadData, enabled = !isDownloadingRecordData.value) {
            // Only this record's entry is checked: an Error progress shows the error icon, and a
            // missing entry or any other progress shows the download icon.
            when (downloadsProgresses.value[screen.recordId]) {
                is SyncDownloadProgress.Error -> Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp),
                )

                else -> Icon(imageVector = Icons.Default.Download, contentDescription = null)
            }
        }
    }
    // Delete is enabled only once the record is persisted.
    AnimatedContent(isPersisted.value) { isPersisted ->
        IconButton({ confirmExamDeleteDialog.value = true }, enabled = isPersisted) {
            Icon(Icons.Default.Delete, contentDescription = "Delete")
        }
    }
    // For example, a new record gives true, a persisted record with edits gives false || true, and
    // a persisted record without edits gives false, which disables save.
    IconButton(
        onClick = viewModel::save,
        enabled = !isPersisted.value || hasChanges.value
    ) { Icon(Icons.Default.CloudUpload, contentDescription = "Save") }
}
