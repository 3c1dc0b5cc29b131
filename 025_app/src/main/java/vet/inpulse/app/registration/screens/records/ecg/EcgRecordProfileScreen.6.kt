package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.getKoin
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgDataForExportState
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Equality and hashing come from recordString and isNew, so two screens for the same record and
 * mode compare equal.
 */
data class EcgRecordProfileScreen(
    private val recordString: String,
    private val isNew: Boolean
) : RecordProfileScreen {

    /**
     * The opt-in is needed because the PDF and download state maps are keyed by kotlin.uuid.Uuid,
     * which is still experimental.
     */
    @OptIn(ExperimentalUuidApi::class)
    @Composable
    override fun Content() {
        val navigator = getNavigator()
        // This scope is cancelled when Content leaves composition, so work launched through it by
        // the layout does not outlive the screen.
        val scope: CoroutineScope = rememberCoroutineScope()
        // The view model is obtained from both constructor values, so the same recordString opened
        // as new and as existing gives different arguments.
        val viewModel: EcgRecordProfileViewModel = getViewModel(isNew = isNew, recordString = recordString)

        // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
        // keeps the last value shown.
        val windows: List<WindowRef> by viewModel.windows.collectAsStateWithLifecycle()
        val refCode by viewModel.refCode.collectAsStateWithLifecycle()
        val recordStartDate by viewModel.recordStartDate.collectAsStateWithLifecycle()
        // Unlike the other flows, comments and drugs need an explicit initial value, so they show
        // an empty string until their first emission.
        val comments by viewModel.comments.collectAsStateWithLifecycle("")
        val drugs by viewModel.drugs.collectAsStateWithLifecycle("")
        val patientName by viewModel.patientName.collectAsStateWithLifecycle()
        val responsibleName by viewModel.responsibleName.collectAsStateWithLifecycle()
        val requesterName by viewModel.requesterName.collectAsStateWithLifecycle()
        val establishmentName by viewModel.establishmentName.collectAsStateWithLifecycle()
        val selectedPatient by viewModel.selectedPatient.collectAsStateWithLifecycle()
        val selectedResponsible by viewModel.selectedResponsible.collectAsStateWithLifecycle()
        val selectedRequester by viewModel.selectedRequester.collectAsStateWithLifecycle()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsStateWithLifecycle()
        val remoteReports: List<TelemedicineReportRequest> by viewModel.remoteReports.collectAsStateWithLifecycle()
        val localReports: List<EcgReportItem> by viewModel.localReports.collectAsStateWithLifecycle()
        val loading: Boolean by viewModel.loading.collectAsStateWithLifecycle()
        val canStartAnalysis: Boolean by viewModel.canStartAnalysis.collectAsStateWithLifecycle()
        val reportsPdfStates: Map<Uuid, EcgReportPdfState> by viewModel.reportsPdfState.collectAsStateWithLifecycle()
        val downloadsProgresses: Map<Uuid, SyncDownloadProgress> by viewModel.downloadsProgresses.collectAsStateWithLifecycle()
        val isDownloadable: Boolean by viewModel.isDownloadable.collectAsStateWithLifecycle()
        val hasUnreadMessages: Boolean by viewModel.hasUnreadMessages.collectAsStateWithLifecycle()
        val cancelingRemoteReportRequest: Boolean by viewModel.cancelingRemoteReportRequest.collectAsStateWithLifecycle()
        val requestReportValidation by viewModel.requestReportValidation.collectAsStateWithLifecycle()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsStateWithLifecycle()
        val isPersisted: Boolean by viewModel.isPersisted.collectAsStateWithLifecycle()
        val hasChanges: Boolean by viewModel.hasChanges.collectAsStateWithLifecycle()
        val canAcquire: Boolean by viewModel.canAcquire.collectAsStateWithLifecycle()
        val hasData: Boolean by viewModel.hasData.collectAsStateWithLifecycle()
        val syncError by viewModel.syncError.collectAsStateWithLifecycle()
        val isInAcquisition: Boolean by viewModel.isInAcquisition.collectAsStateWithLifecycle()
        val pdfExportState: Map<Uuid, ButtonState> by viewModel.pdfExportState.collectAsStateWithLifecycle()
        val newAnalysisButtonState by viewModel.newAnalysisButtonState.collectAsStateWithLifecycle()
        val ecgDataForExport by viewModel.ecgDataForExport.collectAsStateWithLifecycle()
        val jsonExportState by viewModel.jsonExportState.collectAsStateWithLifecycle()
        // The path-selection flags live only in this composition, so they reset to false whenever
        // Content leaves and re-enters composition.
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        var isSelectingJsonPath by remember { mutableStateOf(false) }
        val knownSpecies by viewModel.knownSpecies.collectAsStateWithLifecycle()
        val isDownloadingRecordData: Boolean by viewModel.isDownloadingRecordData.collectAsStateWithLifecycle()
        val title by viewModel.title.collectAsStateWithLifecycle()

        val recordingLottieData by
            rememberLottieComposition(spec = LottieCompositionSpec.Asset("files/ecg-white.json"))

        var chatUrl by remember { mutableStateOf("") }
        var openWebView by remember { mutableStateOf(false) }
        // UNDEFINED is the starting value, before any known-species selection is in progress.
        var selectingKnownSpeciesFor by remember { mutableStateOf(SelectKnownSpeciesFor.UNDEFINED) }
        var localReportIdToDelete by remember { mutableStateOf<Uuid?>(null) }

        val settings: InpulseSettings = getKoin().get()

        Surface(color = BackgroundColor) {
            // The PDF states are passed as lambdas, so the maps are read when the layout calls
            // them. pdfExportState gives null for an id with no entry.
            RecordStateLayout(
                viewModel = viewModel,
                modifier = Modifier.fillMaxSize(),
                profileTabs = ECG_RECORD_PROFILE_TABS,
                windowsTabIndex = 1,
                isNew = isNew,
                navigator = navigator,
                coroutineScope = scope,
                settings = settings,
                title = title,
                comments = comments,
                drugs = drugs,
                patient = selectedPatient,
                responsible = selectedResponsible,
                establishment = selectedEstablishment,
                pdfStatesProvider = { reportsPdfStates },
                pdfExportState = { id -> pdfExportState[id] },
                isSelectingPdfPath = isSelectingPdfPath,
                isSelectingPdfPathUpdate = { isSelectingPdfPath = it },
                jsonState = jsonExportState,
                ecgForExport = ecgDataForExport,
                isSelectingJsonPath = isSelectingJsonPath,
                isSelectingJsonPathUpdate = { isSelectingJsonPath = it },
                recordingLottie = recordingLottieData,
                selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                selectingKnownSpeciesForUpdate = {
                    selectingKnownSpeciesFor = it
                },
                knownSpecies = knownSpecies,
                // Exporting is only possible once the ECG data has been loaded.
                onLeadsSelected = { segmentIndex, leads ->
                    val loaded = ecgDataForExport as? EcgDataForExportState.Loaded
                    if (loaded != null) {
                        // The segments are reset before the save path is requested. Neither step
                        // runs unless the export state is Loaded, and any other state drops the
                        // lead selection without feedback.
                        viewModel.resetEcgSegments()
                        // loaded.data comes from the state captured when the callback ran, not
                        // from any later emission.
                        getPathToSaveJson(segmentIndex, loaded.data, leads)
                    }
                }
            )
        }
    }
}
