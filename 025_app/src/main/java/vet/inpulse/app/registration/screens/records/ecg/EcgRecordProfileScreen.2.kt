package vet.inpulse.app.registration.screens.records.ecg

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
import okio.Path
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

// The ECG record profile screen: export callbacks, the download and delete icon buttons
// of the record header, and the bring-to-front handling of the acquisition window.
data class EcgRecordProfileScreen(val recordId: Uuid, override val key: String = recordId.toString()) :
    RecordProfileScreen {

    /**
     * Exports only the given segment and selected leads as JSON to path.
     */
    private fun exportJsonToPath(
        viewModel: EcgRecordProfileViewModel,
        data: EcgAnalysisRecordData,
        segmentIndex: Int,
        selectedLeads: Set<SignalDataCharComponentHeader>,
        path: Path
    ) {
        viewModel.exportEcgJson(data, segmentIndex, selectedLeads, path)
    }

    private fun exportPdfToPath(viewModel: EcgRecordProfileViewModel, recordId: Uuid, path: Path) {
        viewModel.exportPdf(recordId, path)
    }

    @Composable
    private fun downloadStatusIcon(downloadsProgressesState: State<Map<Uuid, SyncDownloadProgress>>) {
        // A record with no progress entry, or any non-error progress, shows the download icon.
        if (downloadsProgressesState.value[recordId] is SyncDownloadProgress.Error) {
            Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        } else {
            Icon(Icons.Default.Download, contentDescription = null)
        }
    }

    @Composable
    private fun AnimatedVisibilityScope.downloadButton(
        viewModel: EcgRecordProfileViewModel,
        isDownloadingState: State<Boolean>,
        downloadsProgressesState: State<Map<Uuid, SyncDownloadProgress>>
    ) {
        // Keyed on viewModel so the click callback stays the same object across recompositions and
        // is rebuilt only when the view model changes.
        val onClick = remember(viewModel) { viewModel::downloadRecordData }
        // Disabled while a download is running, so a second download cannot be started from here.
        IconButton(
            onClick = onClick,
            enabled = !isDownloadingState.value,
            content = { downloadStatusIcon(downloadsProgressesState) }
        )
    }

    @Composable
    private fun AnimatedContentScope.deleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        isEnabled: Boolean
    ) {
        // The click only raises the confirmation flag, so deletion waits for the dialog.
        val onClick = remember(confirmExamDeleteDialog) {
            {
                confirmExamDeleteDialog.value = true
            }
        }
        IconButton(onClick = onClick, enabled = isEnabled) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }

    private fun bringAcquisitionWindowToFront(windowManager: WindowManager, windowsState: State<List<WindowRef>>) {
        // Only windows whose screen is a RecordAcquisitionScreen for this recordId match; other
        // screens or a null recordRef count as no match, and with no match nothing is brought to
        // front.
        val wr = windowsState.value.firstOrNull {
            it.screen
                .let { screen -> screen as? RecordAcquisitionScreen }
                ?.recordRef
                ?.recordId
                ?.equals(recordId)
                ?: false
        }
            ?: return
        windowManager.bringToFront(wr.id)
    }
}
