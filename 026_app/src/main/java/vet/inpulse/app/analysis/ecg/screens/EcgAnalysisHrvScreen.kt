package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.confirm_data_overwritten_message
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.detect_r_peaks_message
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.hrv_abbreviation

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.analysis.ecg.views.hrv.HrvAnalysisView
import vet.inpulse.app.analysis.ecg.views.hrv.components.HistogramSettingsDialogView
import vet.inpulse.app.analysis.ecg.views.hrv.components.HowToExportHrvDataDialogView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.perPlatformSaveFile
import vet.inpulse.app.util.suggestedFileName

import kotlin.uuid.Uuid

class EcgAnalysisHrvScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {
        // Both view models are resolved with analysisId as a parameter, so each screen instance
        // gets state for its own analysis.
        val analysisHrvViewModel =
            koinInject<EcgAnalysisHrvViewModel>(parameters = { parametersOf(analysisId) })
        val ecgAnalysisViewModel =
            koinInject<EcgAnalysisViewModel>(parameters = { parametersOf(analysisId) })
        val appPreferences = koinInject<AppPreferences>()
        val settings = koinInject<InpulseSettings>()
        val scope = rememberCoroutineScope()

        // Every StateFlow is collected here so HrvAnalysisView stays stateless and only receives
        // values and callbacks.
        val chartData by analysisHrvViewModel.chartData.collectAsState()
        val recordLeads by analysisHrvViewModel.recordLeads.collectAsState()
        val speed by analysisHrvViewModel.speed.collectAsState()
        val gain by analysisHrvViewModel.gain.collectAsState()
        val currentHeartRate by analysisHrvViewModel.currentChartHeartRate.collectAsState()
        val chartVisibleIndexes by analysisHrvViewModel.chartVisibleIndexes.collectAsState()
        val scrollToAbsoluteDownsampledIndex by analysisHrvViewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val analysisInterval by analysisHrvViewModel.analysisInterval.collectAsState()

        val hrvData by analysisHrvViewModel.hrvData.collectAsState()
        val rrList by analysisHrvViewModel.rrList.collectAsState()
        val histogram by analysisHrvViewModel.histogram.collectAsState()
        val minHeartRate by analysisHrvViewModel.minHeartRate.collectAsState()
        val meanHeartRate by analysisHrvViewModel.meanHeartRate.collectAsState()
        val maxHeartRate by analysisHrvViewModel.maxHeartRate.collectAsState()

        val waveformsInfos by analysisHrvViewModel.waveformsInfos.collectAsState()
        val parameters by analysisHrvViewModel.parameters.collectAsState()
        val calculusLead by analysisHrvViewModel.calculusLead.collectAsState()
        val selectedLead by analysisHrvViewModel.selectedLead.collectAsState()
        val hrvHistogramControlledByGroupsAmount by analysisHrvViewModel.histogramControlledByGroupsAmount.collectAsState()
        val hrvHistogramGroupsAmount by analysisHrvViewModel.histogramGroupsAmount.collectAsState()
        val hrvHistogramStep by analysisHrvViewModel.histogramStep.collectAsState()

        val editMode by analysisHrvViewModel.editMode.collectAsState()
        val selectedTab by analysisHrvViewModel.selectedTab.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()
        val exportHrvDataState by analysisHrvViewModel.exportHrvDataState.collectAsState()
        val recordInfosViewState by ecgAnalysisViewModel.recordInfosViewState.collectAsState()

        // Keyed on waveformsInfos so the derived flag is rebuilt when a new instance arrives, and
        // recomposition happens only when the more-than-one answer changes.
        val hasMultiplesWaveforms by remember(waveformsInfos) { derivedStateOf { waveformsInfos.waveformsSizes.size > 1 } }
        // Keyed on chartConfig for the same reason; readers recompose only when showFps itself
        // changes.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }

        // Saveable so the dialog stays open across configuration changes and process recreation.
        var openHistogramSettingsDialog by rememberSaveable { mutableStateOf(false) }
        // Saveable for the same reason as the histogram dialog flag.
        var showConfirmDetectRPeaksDialog by rememberSaveable { mutableStateOf(false) }
        // Controller-driven dialog, unlike the two boolean flags above, because the export choice
        // must close it from inside its own callback.
        val howExportHrvDataDialogController = rememberDialogController()

        val recordString = stringResource(Res.string.ecg_record)
        val hrvLabel = stringResource(Res.string.hrv_abbreviation)
        // Only the first chart entry is shown; an empty chartData passes null.
        HrvAnalysisView(
            modifier = Modifier.fillMaxSize(),
            hrvData = hrvData,
            chartInfos = chartData.firstOrNull(),
            recordLeads = recordLeads,
            speed = speed,
            gain = gain,
            currentHeartRate = currentHeartRate,
            analysisInterval = analysisInterval,
            chartVisibleIndexes = chartVisibleIndexes,
            rrList = rrList,
            histogram = histogram,
            minHeartRate = minHeartRate,
            meanHeartRate = meanHeartRate,
            maxHeartRate = maxHeartRate,
            parameters = parameters,
            waveformsInfos = waveformsInfos,
            selectedLead = selectedLead,
            calculusLead = calculusLead,
            selectedTab = selectedTab,
            chartConfig = chartConfig,
            waveformScrollState = analysisHrvViewModel.waveformScrollState,
            editMode = editMode,
            scrollToAbsoluteDownsampledIndex = scrollToAbsoluteDownsampledIndex,
            showFps = showFps,
            exportHrvDataState = exportHrvDataState,
            undoOperation = analysisHrvViewModel::undo,
            redoOperation = analysisHrvViewModel::redo,
            openDetectRPeaksDialog = { showConfirmDetectRPeaksDialog = true },
            onChangeSpeed = analysisHrvViewModel::changeSpeed,
            onChangeGain = analysisHrvViewModel::changeGain,
            onChangeSelectedLead = analysisHrvViewModel::changeSelectedLead,
            onChangeSelectedTab = analysisHrvViewModel::changeSelectedTab,
            openHistogramSettingsDialog = { openHistogramSettingsDialog = true },
            onUpdateIntervalHeight = analysisHrvViewModel::updateIntervalHeight,
            onStartNewInterval = analysisHrvViewModel::startNewInterval,
            onEndNewInterval = analysisHrvViewModel::endNewInterval,
            onInvalidateRIndex = analysisHrvViewModel::invalidateRIndex,
            onEnableRIndexFix = analysisHrvViewModel::enableRIndexFix,
            onRStopLocationTapGesture = analysisHrvViewModel::onRStopLocationTapGesture,
            onRStopLocationDragGesture = analysisHrvViewModel::onRStopLocationDragGesture,
            onRStopLocationDragEnd = analysisHrvViewModel::onRStopLocationDragEnd,
            exportHrvData = {
                // Ignored while an export is already running
                if (exportHrvDataState !is ExportHrvDataState.Exporting) {
                    // With more than one waveform the user must first choose between one file or
                    // one file per waveform; a single waveform skips that dialog and exports to
                    // one file directly.
                    if (hasMultiplesWaveforms) {
                        howExportHrvDataDialogController.open()
                    } else {
                        // Captures recordInfosViewState as read in this composition, so the
                        // suggested file name reflects the record details at the moment of the
                        // tap.
                        selectFileAndExportHrvData(
                            recordString,
                            settings,
                            scope,
                            hrvLabel,
                            recordInfosViewState,
                            analysisHrvViewModel,
                            splitWaveformsInMultiplesFiles = false,
                        )
                    }
                }
            }
        )

        // Histogram settings are applied live through the view model callbacks, so dismissing the
        // dialog only hides it.
        if (openHistogramSettingsDialog) {
            HistogramSettingsDialogView(
                controlledByGroupsAmount = hrvHistogramControlledByGroupsAmount,
                groupsAmount = hrvHistogramGroupsAmount,
                step = hrvHistogramStep,
                onDismiss = { openHistogramSettingsDialog = false },
                onChangeControlledByGroupsAmount = analysisHrvViewModel::changeHistogramControlledByGroupsAmount,
                onChangeGroupsAmount = analysisHrvViewModel::changeHistogramGroupsAmount,
                onChangeStep = analysisHrvViewModel::changeHistogramStep,
            )
        }

        if (showConfirmDetectRPeaksDialog) {
            val detectRPeaks = stringResource(Res.string.detect_r_peaks)
            ConfirmDialog(
                dialogTitle = detectRPeaks,
                onDismissRequest = { showConfirmDetectRPeaksDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            analysisHrvViewModel.detectRIndexes()
                            showConfirmDetectRPeaksDialog = false
                        },
                    ) {
                        Text(stringResource(Res.string.confirm))
                    }
                },
                dialogText = {
                    Text(
                        text = stringResource(
                            Res.string.detect_r_peaks_message,
                            selectedLead.name,
                            "${analysisInterval.startTime} - ${analysisInterval.endTime}"
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Text(
                        text = stringResource(Res.string.confirm_data_overwritten_message),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall
                    )
                },

                )
        }

        DialogWithController(
            controller = howExportHrvDataDialogController
        ) {
            // Shared padding for the export choice dialog content.
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)

            HowToExportHrvDataDialogView(
                exportHrvData = { splitWaveformsInMultiplesFiles ->
                    howExportHrvDataDialogController.close()
                    selectFileAndExportHrvData(
                        recordString,
                        settings,
                        scope,
                        hrvLabel,
                        recordInfosViewState,
                        analysisHrvViewModel,
                        splitWaveformsInMultiplesFiles,
                    )
                },
                onDismissRequest = { howExportHrvDataDialogController.close() },
                modifier = modifier,
            )
        }
    }

    /**
     * Builds a suggested name, asks the platform for a destination, and only exports once a file
     * has actually been chosen.
     */
    private fun selectFileAndExportHrvData(
        recordString: String,
        settings: InpulseSettings,
        scope: CoroutineScope,
        hrvLabel: String,
        recordInfosViewState: EcgRecordInfosViewState,
        analysisHrvViewModel: EcgAnalysisHrvViewModel,
        splitWaveformsInMultiplesFiles: Boolean,
    ) {
        // The name combines the record label, reference code, patient name and record date, with
        // the HRV label appended below.
        val suggestedName = suggestedFileName(
            recordString,
            recordInfosViewState.refCode,
            recordInfosViewState.patientInfos.name,
            recordInfosViewState.recordDate,
        )
        // Saved as plain text; the clipboard and pre-save callbacks are deliberately no-ops, and
        // export runs only in onFileSaved.
        perPlatformSaveFile(
            settings = settings,
            coroutineScope = scope,
            fileName = "${suggestedName}_$hrvLabel",
            fileExtension = "txt",
            copyToClipboard = {},
            onSaveFile = {},
            onFileSaved = { file ->
                analysisHrvViewModel.exportHrvDataToFile(
                    file = file,
                    splitWaveformsInMultiplesFiles = splitWaveformsInMultiplesFiles,
                )
            },
        )
    }
}
