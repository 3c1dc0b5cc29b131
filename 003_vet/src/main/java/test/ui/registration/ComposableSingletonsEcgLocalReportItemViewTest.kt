package test.ui.registration

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin
import vet.inpulse.app.registration.views.records.ecg.EcgLocalReportItemView
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Composable taking Koin and ApplicationScope, the same shape as the other test singletons here.
 */
internal object ComposableSingletonsEcgLocalReportItemViewTest {

    /**
     * Both arguments are ignored. The view gets fixed data with no download running, no download
     * progress and no PDF export state, and every callback does nothing.
     */
    val ecgLocalReportItemViewTest: @Composable (Koin, ApplicationScope) -> Unit = { _, _ ->
        EcgLocalReportItemView(
            modifier = Modifier,
            reportDate = 1733489261000L,
            responsible = "Dr. Almeida",
            comments = "Aplicado 12 eletrodos",
            conclusion = "Paciente se comportou bem durante o exame",
            isDownloadingRecordData = false,
            analysisDownloadProgress = null as SyncDownloadProgress?,
            isSelectingPdfPath = false,
            pdfExportState = null,
            onOpenAnalysisRequest = { },
            onGeneratePdfRequest = { },
            onDeleteAnalysisRequest = { }
        )
    }
}
