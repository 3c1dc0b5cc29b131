package test.ui.registration

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin
import vet.inpulse.app.registration.views.records.ecg.EcgLocalReportItemView
import vet.inpulse.app.shared.utils.PdfExportState
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Composable taking Koin and ApplicationScope, the same shape as the other test singletons here.
 */
internal object ComposableSingletonsEcgLocalReportItemViewTest {

    /**
     * Both arguments are ignored. The view gets fixed data with sharing and details off, no sync
     * progress and PDF export idle, and every callback does nothing.
     */
    val ecgLocalReportItemViewTest: @Composable (Koin, ApplicationScope) -> Unit = { _, _ ->
        EcgLocalReportItemView(
            modifier = Modifier,
            createdAtUnix = 1733489261L,
            doctorName = "Dr. Almeida",
            technicalDescription = "Aplicado 12 eletrodos",
            doctorDescription = "Paciente se comportou bem durante o exame",
            canShare = false,
            syncProgress = null as SyncDownloadProgress?,
            detailsAvailable = false,
            exportPdfState = PdfExportState.Idle,
            onClick = { },
            onSyncReport = { },
            onExportPdf = { }
        )
    }
}
