package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

@ConsistentCopyVisibility
data class NibpRecordProfileScreen internal constructor(
    override val recordId: Uuid,
    override val key: String = "NibpRecord",
) : RecordProfileScreen, KoinComponent {

    @Composable
    private fun downloadIcon(downloadProgress: State<SyncDownloadProgress>) {
        // An error state swaps the icon to Error but still shows the enabled button, so the user
        // can retry the download.
        if (downloadProgress.value is SyncDownloadProgress.Error) {
            Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        } else {
            Icon(Icons.Default.Download, contentDescription = null)
        }
    }

    @Composable
    private fun downloadButton(
        viewModel: NibpRecordProfileViewModel,
        isDownloadingRecordData: State<Boolean>,
        downloadProgress: State<SyncDownloadProgress>,
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        IconButton(
            onClick = remember(viewModel) { viewModel::downloadRecordDataAction },
            enabled = !isDownloadingRecordData.value,
        ) { downloadIcon(downloadProgress) }
    }

    @Composable
    private fun deleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        animatedContentScope: AnimatedContentScope,
        visible: Boolean,
    ) {
        // When not visible the button is left out of the composition entirely rather than
        // disabled.
        if (visible) {
            IconButton(
                onClick = remember(confirmExamDeleteDialog) { { confirmExamDeleteDialog.value = true } },
            ) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }

    private fun bringAcquisitionWindowToFront(windowManager: WindowManager, windows: State<List<WindowRef>>) {
        // Matches only windows whose screen is a RecordAcquisitionScreen for this same recordId;
        // any other window type is skipped by the safe cast. If none matches, nothing is brought
        // forward.
        val target = windows.value.find {
            (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == recordId
        } ?: return
        windowManager.bringToFront(target.id)
    }
}
