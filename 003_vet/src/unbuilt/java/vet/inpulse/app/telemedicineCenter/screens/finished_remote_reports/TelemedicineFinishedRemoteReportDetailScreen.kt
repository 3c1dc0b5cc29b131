/*
 * Shows the detail screen of one finished telemedicine report request, which is either completed
 * or canceled, chosen by reportedReportId. Content gets a view model from Koin, built with that
 * id, and reads its StateFlows as Compose state. It folds the exam and patient fields into one
 * ReportDetailsInfo and derives a download flag and a screen title from them. It then fills the
 * shared top bar, starts a report-event observer, and draws TelemedicineReportRequestDetailView
 * inside a Scaffold. PDF export goes through perPlatformExportPdf, which gets a callback that
 * passes the chosen path on to viewModel.exportPdf.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.open_analysis
import zalnenex.app.generated.resources.telemedicine_report_canceled
import zalnenex.app.generated.resources.telemedicine_report_completed

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress.Downloading
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress.Preparing
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.repository.StringsRepository

/**
 * A Voyager screen that holds only the report id, so the view model and all its state come from
 * the view model that Content resolves.
 */
class TelemedicineFinishedRemoteReportDetailScreen(private val reportedReportId: Uuid) : Screen {

    @Composable
    override fun Content() {
        // The id is handed to the view model factory through parametersOf, so the view model is
        // tied to this report.
        val viewModel: TelemedicineFinishedRemoteReportDetailViewModel =
            koinInject { parametersOf(reportedReportId) }

        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val strings = koinInject<StringsRepository>()
        var isSelectingPdfPath by remember { mutableStateOf(false) }

        // currentOrThrow throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val sender = localSnackbarSender.current

        // The no-argument collectAsState is the StateFlow overload, so each value starts from the
        // flow's current value and no initial value is passed.
        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val isCanceled by viewModel.isCanceled.collectAsState()

        val organizationName by viewModel.organizationName.collectAsState()
        val examEstablishment by viewModel.examEstablishment.collectAsState()
        val examResponsible by viewModel.examResponsible.collectAsState()
        val date by viewModel.examDateTime.collectAsState()
        val comments by viewModel.examComments.collectAsState()
        val medication by viewModel.examDrugInfusions.collectAsState()

        val patientName by viewModel.patientName.collectAsState()
        val patientSpecies by viewModel.patientSpecies.collectAsState()
        val patientBreed by viewModel.patientBreed.collectAsState()
        val patientBirthday by viewModel.patientBirthdate.collectAsState()
        val patientWeight by viewModel.patientWeight.collectAsState()
        val patientOwnerName by viewModel.patientOwnerName.collectAsState()
        val cancelReason by viewModel.cancelReason.collectAsState()


        // Every value the lambda reads is listed as a remember key, because a new key set creates
        // a new derivedStateOf. A field added to ReportDetailsInfo must also be added here, or the
        // object keeps its old value. organizationName is not a key because it is passed to the
        // view on its own.
        val reportDetailsInfo by remember(
            examEstablishment,
            examResponsible,
            date,
            comments,
            medication,
            //patient
            patientName,
            patientSpecies,
            patientBreed,
            patientBirthday,
            patientWeight,
            patientOwnerName
        ) {
            derivedStateOf {
                // A null patient name is shown as "-". reportContent is always null here. The
                // dates are formatted through StringsRepository when the object is built.
                ReportDetailsInfo(
                    doneAt = strings.getDateAtTime(dateTime = date),
                    patientName = patientName ?: "-",
                    patientOwnersName = patientOwnerName,
                    patientSpecies = patientSpecies,
                    patientBreed = patientBreed,
                    unitName = examEstablishment,
                    patientBirth = strings.getDate(patientBirthday),
                    patientWeight = patientWeight,
                    comments = comments,
                    drugInfusions = medication,
                    reportContent = null,
                    doneBy = examResponsible
                )
            }
        }

        val requestDate by viewModel.requestDate.collectAsState()
        val incloudDto by viewModel.incloudTelemedReportRequestDTO.collectAsState()

        val hasAnalysis by viewModel.hasAnalysis.collectAsState()
        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()

        // This is true while either download is in Downloading or Preparing. For example, if the
        // record download is Preparing and the analysis download is in any other state, it is
        // true. The floating button then collapses because its expanded argument is
        // !isDownloading.
        val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
            derivedStateOf {
                with(recordDataDownloadProgress) {
                    this is Downloading || this is Preparing
                } || with(
                    analysisDownloadProgress
                ) {
                    this is Downloading || this is Preparing
                }
            }
        }

        val pdfState by viewModel.ecgReportPdfState.collectAsState()
        val isExportPdfInProgress by viewModel.isExportingPdfInProgress.collectAsState()

        // Only an exact true picks the canceled title. Any other value, including false, picks the
        // completed title. The same isCanceled == true test decides the isCanceled flag passed to
        // the detail view.
        val titleRes by remember(isCanceled) {
            derivedStateOf {
                if (isCanceled == true) {
                    Res.string.telemedicine_report_canceled
                } else {
                    Res.string.telemedicine_report_completed
                }
            }
        }
        // This is resolved here during composition because stringResource is composable. The
        // export callback is not composable, so it could not call stringResource itself.
        val ecgRecordString = stringResource(Res.string.ecg_record)

        // The observer is keyed on the view model instance, so it restarts only if that instance
        // changes. It is cancelled when the screen leaves composition. It is given the snackbar
        // sender captured above.
        LaunchedEffect(viewModel) {
            observeReportEvents(viewModel = viewModel, sender = sender)
        }

        // The shared top bar gets the title and a back button on every recomposition.
        // currentOrThrow throws if no top bar state is provided.
        localTopBarState.currentOrThrow.properties(
            title = stringResource(titleRes),
            navigationIcon = {
                IconButton({ navigateBack(navigator) }) {
                    navigationIcon()
                }
            }
        )

        // The floating button calls onOpenAnalysisClick. When exporting, the ref code is read only
        // when the DTO's ecgRecordInfo is the V1 variant; a null DTO or any other variant passes a
        // null ref code. The raw patientName is passed to perPlatformExportPdf, not the "-"
        // fallback used in reportDetailsInfo. The last callback hands the chosen path to
        // viewModel.exportPdf, and the export progress flows back through isExportPdfInProgress
        // and pdfState.
        Scaffold(
            floatingActionButton = {
                ExtendedFAB(onClick = viewModel::onOpenAnalysisClick, expanded = !isDownloading) {
                    AnimatedContent(isDownloading) {

                    }
                    Text(
                        text = stringResource(Res.string.open_analysis),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        ) { paddingValues ->
            TelemedicineReportRequestDetailView(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                isLockedForMe = isLockedForMe,
                isCanceled = isCanceled == true,
                false,
                cancelReason = cancelReason,
                organizationName = organizationName,
                reportDetailsInfo = reportDetailsInfo,
                requestDate = requestDate,
                hasAnalysis = hasAnalysis,
                recordDataDownloadProgress = recordDataDownloadProgress,
                analysisDownloadProgress = analysisDownloadProgress,
                onExportPdf = {
                    val ecgRecordInfo = incloudDto?.ecgRecordInfo as? EcgRecordInfoDTO.V1
                    perPlatformExportPdf(
                        settings,
                        scope,
                        ecgRecordString,
                        ecgRecordInfo?.refCode,
                        patientName,
                        date,
                        { isSelectingPdfPath = true },
                        { isSelectingPdfPath = false },
                        { pdfPath ->
                            viewModel.exportPdf(pdfPath)
                        }
                    )
                },
                isExportingPdfInProgress = isExportPdfInProgress,
                pdfState = pdfState
            )
        }
    }
}
