package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_already_open
import zalnenex.app.generated.resources.already_downloaded
import zalnenex.app.generated.resources.build_pdf_success
import zalnenex.app.generated.resources.download_analysis_error
import zalnenex.app.generated.resources.download_success
import zalnenex.app.generated.resources.ecg_record_saved
import zalnenex.app.generated.resources.error_occurred_to_download_data
import zalnenex.app.generated.resources.export_json_success
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_delete_ecg_record
import zalnenex.app.generated.resources.failed_to_delete_local_report
import zalnenex.app.generated.resources.failed_to_export_json
import zalnenex.app.generated.resources.failed_to_export_json_no_data
import zalnenex.app.generated.resources.failed_to_load_analysis_ecg_streams
import zalnenex.app.generated.resources.failed_to_load_establishment
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_ecg_record
import zalnenex.app.generated.resources.local_report_deleted
import zalnenex.app.generated.resources.report_request_canceled_success
import zalnenex.app.generated.resources.report_request_failed_to_cancel
import zalnenex.app.generated.resources.select_a_patient_to_request_report

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.ButtonStatus

/**
 * Wraps the multiplatform WebView under a top bar whose leading button first walks back through
 * the web view history and closes the screen only when no history is left. The caller owns state
 * and navigator, so the page and its history outlive recomposition.
 */
@Composable
internal fun InpWebView(
    modifier: Modifier = Modifier,
    state: WebViewState,
    navigator: WebViewNavigator,
    topBarTitle: String,
    onBackButtonClicked: () -> Unit,
    onCloseButtonClicked: () -> Unit,
) {
    Surface(modifier) {
        Column {
            TopAppBar(
                title = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Navigate back inside the web view while possible, otherwise close it
                        val onBackClick = if (navigator.canGoBack) onBackButtonClicked else onCloseButtonClicked
                        // The icon follows the same canGoBack check as the click handler, so an
                        // arrow always means in-page back and a cross always means close.
                        val backButtonIcon = if (navigator.canGoBack) Icons.AutoMirrored.Filled.ArrowBack
                        else Icons.Default.Close
                        IconButton(
                            onClick = onBackClick
                        ) { Icon(imageVector = backButtonIcon, contentDescription = null) }
                        // The title comes from the caller rather than the page, so it stays fixed
                        // while the user navigates inside the web view.
                        Text(topBarTitle)
                    }
                }
            )

            // Placed after the top bar in the Column and filling the remaining size, so the page
            // never draws under the bar.
            WebView(state = state, modifier = Modifier.fillMaxSize(), navigator = navigator)
        }
    }
}

/**
 * Suspends because getString resolves the localized text at call time, so it must run inside a
 * coroutine, not during composition. The when is exhaustive, so a new EcgRecordNotification case
 * fails to compile until it gets a message here.
 */
private suspend fun EcgRecordNotification.getMessage() = when (this) {
    EcgRecordNotification.FailedToDeleteRecord -> getString(Res.string.failed_to_delete_ecg_record)
    EcgRecordNotification.FailedToLoadEstablishment -> getString(Res.string.failed_to_load_establishment)
    EcgRecordNotification.FailedToLoadRecord -> getString(Res.string.failed_to_load_ecg_record)
    EcgRecordNotification.FailedToLoadReport -> getString(Res.string.failed_to_load_ecg_report)
    EcgRecordNotification.FailedToLoadVeterinarian -> getString(Res.string.failed_to_load_veterinarian)
    EcgRecordNotification.FailedToSaveRecord -> getString(Res.string.failed_to_save_ecg_record)
    EcgRecordNotification.RecordSaved -> getString(Res.string.ecg_record_saved)
    EcgRecordNotification.AnalysisAlreadyOpen -> getString(Res.string.analysis_already_open)
    EcgRecordNotification.DownloadDataError -> getString(Res.string.error_occurred_to_download_data)
    EcgRecordNotification.DownloadSuccess -> getString(Res.string.download_success)
    EcgRecordNotification.FailedToDeleteLocalReport -> getString(Res.string.failed_to_delete_local_report)
    EcgRecordNotification.LocalReportDeleted -> getString(Res.string.local_report_deleted)
    // Missing record data reuses the analysis-stream load failure text.
    EcgRecordNotification.RecordDataNotAvailable -> getString(Res.string.failed_to_load_analysis_ecg_streams)
    EcgRecordNotification.RecordDataAlreadyDownloaded -> getString(Res.string.already_downloaded)
    EcgRecordNotification.DownloadAnalysisError -> getString(Res.string.download_analysis_error)
    EcgRecordNotification.BuildPdfSuccess -> getString(Res.string.build_pdf_success)
    EcgRecordNotification.FailedToCancelRemoteReportRequest -> getString(Res.string.report_request_failed_to_cancel)
    EcgRecordNotification.RemoteReportRequestCancelled -> getString(Res.string.report_request_canceled_success)
    EcgRecordNotification.FailedToRequestReport.PatientNotSelected -> getString(Res.string.select_a_patient_to_request_report)
    // Shares the plain save-failure text, since the report request failed only because saving the
    // record failed first.
    EcgRecordNotification.FailedToRequestReport.SaveRecordFailed -> getString(Res.string.failed_to_save_ecg_record)
    is EcgRecordNotification.FailedToBuildPdf.BuildFailed -> getString(Res.string.failed_to_build_pdf)
    EcgRecordNotification.FailedToBuildPdf.NoData -> getString(Res.string.failed_to_build_ecg_pdf_no_data)
    EcgRecordNotification.ExportJsonSuccess -> getString(Res.string.export_json_success)
    EcgRecordNotification.FailedToExportJson -> getString(Res.string.failed_to_export_json)
    EcgRecordNotification.FailedToExportJsonNoData -> getString(Res.string.failed_to_export_json_no_data)
}

/**
 * Only InProgress maps to IN_PROGRESS; every other ButtonState, including any added later, shows
 * as IDLE, so a new busy-like state must be added here to disable or spin the button.
 */
fun ButtonState.asButtonStatus(): ButtonStatus = when (this is ButtonState.InProgress) {
    true -> ButtonStatus.IN_PROGRESS
    false -> ButtonStatus.IDLE
}
