/*
 * Shows the heart-rate-variability analysis of one ECG analysis and connects the user's actions on
 * it to the view models. The screen resolves two view models for the same analysis ID, collects
 * their state flows, and passes the values and view-model method references into HrvAnalysisView.
 * Three dialogs sit on top of that view: histogram settings, a confirmation before R peaks are
 * re-detected, and a choice of how to export when the record has several waveforms. An export
 * always ends in a platform save-file prompt, and the chosen file is handed back to the HRV view
 * model.
 */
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
import zalnenex.app.generated.resources.confirm_data_overwritten_message
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.detect_r_peaks_message
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.hrv_abbreviation
import kotlin.uuid.Uuid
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
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.perPlatformSaveFile
import vet.inpulse.app.util.suggestedFileName

/**
 * A Voyager screen for the analysis given by analysisId; Content reads all of its data through
 * Koin-injected objects that receive this ID as their parameter.
 */
class EcgAnalysisHrvScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // Both view models get the same analysisId, so the HRV data and the record details used
        // for the export file name describe the same analysis.
        val viewModel = koinInject<EcgAnalysisHrvViewModel> { parametersOf(analysisId) }
        val analysisViewModel = koinInject<EcgAnalysisViewModel> { parametersOf(analysisId) }
        val appPreferences = koinInject<AppPreferences>()
        val settings = koinInject<InpulseSettings>()
        val scope = rememberCoroutineScope()
        // Each collectAsState subscribes to a view-model flow, so any new value recomposes this
        // screen and the view below it.
        val chartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val currentHeartRateState by viewModel.currentChartHeartRate.collectAsState()
        val chartVisibleIndexes by viewModel.chartVisibleIndexes.collectAsState()
        val scrollToAbsoluteDownsampledIndex by viewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val analysisInterval by viewModel.analysisInterval.collectAsState()
        val hrvData by viewModel.hrvData.collectAsState()
        val rrList by viewModel.rrList.collectAsState()
        val histogram by viewModel.histogram.collectAsState()
        val minHeartRate by viewModel.minHeartRate.collectAsState()
        val meanHeartRate by viewModel.meanHeartRate.collectAsState()
        val maxHeartRate by viewModel.maxHeartRate.collectAsState()
        val waveformsInfos by viewModel.waveformsInfos.collectAsState()
        val parameters by viewModel.parameters.collectAsState()
        val calculusLead by viewModel.calculusLead.collectAsState()
        val selectedLead by viewModel.selectedLead.collectAsState()
        val hrvHistogramControlledByGroupsAmount by viewModel.histogramControlledByGroupsAmount.collectAsState()
        val hrvHistogramGroupsAmount by viewModel.histogramGroupsAmount.collectAsState()
        val hrvHistogramStep by viewModel.histogramStep.collectAsState()
        val editMode by viewModel.editMode.collectAsState()
        val selectedTab by viewModel.selectedTab.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()
        val exportHrvDataState by viewModel.exportHrvDataState.collectAsState()
        val recordInfosViewState by analysisViewModel.recordInfosViewState.collectAsState()
        // The result is recomputed only when waveformsInfos changes. For example, two waveform
        // sizes give true and open the export-choice dialog, while one size skips that dialog.
        val hasMultiplesWaveforms by remember(waveformsInfos) {
            derivedStateOf {
                (waveformsInfos.waveformsSizes.size) > 1
            }
        }
        // rememberSaveable keeps these dialog flags through recreation that restores saved state,
        // so an open dialog stays open.
        var openHistogramSettingsDialog by rememberSaveable { mutableStateOf(false) }
        var showConfirmDetectRPeaksDialog by rememberSaveable { mutableStateOf(false) }
        val howExportHrvDataDialogController = rememberDialogController()
        // These strings are read here because stringResource is composable and cannot be called
        // from the plain local function below.
        val recordString = stringResource(Res.string.ecg_record)
        val hrvLabel = stringResource(Res.string.hrv_abbreviation)
        // Lets the user pick a .txt file named after the record and writes the HRV data into it
        fun selectFileAndExportHrvData(splitWaveformsInMultiplesFiles: Boolean) {
            // The file name is the suggested record name followed by "_" and the HRV label. If
            // suggestedFileName returns "base" and the label is "L", the prompt offers
            // "base_L.txt". Only the trailing callback acts on the result: it passes the picked
            // file and the split flag to exportHrvDataToFile.
            perPlatformSaveFile(
                settings = settings,
                scope = scope,
                fileName = suggestedFileName(
                    recordString = recordString,
                    refCode = recordInfosViewState.refCode,
                    patientName = recordInfosViewState.patientInfos.name,
                    recordDate = recordInfosViewState.recordDate
                ) + "_$hrvLabel",
                extension = "txt",
                {},
                {}
            ) { file ->
                viewModel.exportHrvDataToFile(
                    file,
                    splitWaveformsInMultiplesFiles
                )
            }
        }
        // Only the first chartData element is shown, so an empty list passes null. Most actions go
        // straight to view-model methods, except that R-peak detection and histogram settings only
        // open their dialogs here.
        HrvAnalysisView(
            modifier = Modifier.fillMaxSize(),
            beatsAndWaveforms = chartData.firstOrNull(),
            recordLeads = recordLeads,
            speed = speed,
            gain = gain,
            currentHeartRateState = currentHeartRateState,
            analysisInterval = analysisInterval,
            hrvData = hrvData,
            hrvBeats = rrList,
            hrvHistogram = histogram,
            minHeartRate = minHeartRate,
            meanHeartRate = meanHeartRate,
            maxHeartRate = maxHeartRate,
            waveformsInfos = waveformsInfos,
            parameters = parameters,
            selectedLead = selectedLead,
            calculusLead = calculusLead,
            selectedTab = selectedTab,
            chartConfig = chartConfig,
            waveformScrollState = viewModel.waveformScrollState,
            beatIndexes = scrollToAbsoluteDownsampledIndex,
            visibleRPeakIndexesState = chartVisibleIndexes,
            editMode = editMode,
            exportHrvDataState = exportHrvDataState,
            onAddRToPosition = viewModel::addRIndexAt,
            onAddRToEnd = viewModel::addRIndexBefore,
            onDetectHrvRindex = { showConfirmDetectRPeaksDialog = true },
            onRemoveRIndex = viewModel::removeRIndex,
            onRemoveAllRIndexesBefore = viewModel::removeAllRIndexesBefore,
            onRemoveAllRIndexesAfter = viewModel::removeAllRIndexesAfter,
            onRemoveRIndexesInPosition = viewModel::removeRIndexesAt,
            onHistogramSettings = { openHistogramSettingsDialog = true },
            onSelectTab = viewModel::selectTab,
            onRedo = viewModel::redo,
            undo = viewModel::undo,
            onSetEditMode = viewModel::setEditMode,
            onSelectLead = viewModel::selectLead,
            onGainChange = viewModel::setGain,
            onSpeedChange = viewModel::setSpeed,
            onExportHrvData = {
                if (exportHrvDataState !is ExportHrvDataState.Exporting) {
                    // A press while an export is in progress does nothing. With several waveforms
                    // the user first chooses how to export. With one waveform the file prompt
                    // opens at once, without splitting.
                    if (hasMultiplesWaveforms) {
                        howExportHrvDataDialogController.open()
                    } else selectFileAndExportHrvData(
                        splitWaveformsInMultiplesFiles = false
                    )
                }
            }
        )
        // The dialog shows the current histogram settings from the view model and sends every
        // change back to it. The new values then return through the collected flows.
        if (openHistogramSettingsDialog) {
            HistogramSettingsDialogView(
                groupControlAmount = hrvHistogramControlledByGroupsAmount,
                groupAmount = hrvHistogramGroupsAmount,
                step = hrvHistogramStep,
                onDismissRequest = { openHistogramSettingsDialog = false },
                onGroupControlAmountChange = viewModel::setControlHistogramByAmount,
                onGroupAmountChange = viewModel::setHistogramGroupsAmount,
                onStepChange = viewModel::setHistogramStep,
            )
        }
        // Detection starts only after confirmation. The confirm button runs detectRIndexes and
        // then closes the dialog, while dismissing closes it without detecting.
        if (showConfirmDetectRPeaksDialog) {
            val dialogTitle = stringResource(Res.string.detect_r_peaks)
            ConfirmDialog(
                dialogTitle = dialogTitle,
                onDismiss = { showConfirmDetectRPeaksDialog = false },
                onConfirm = {
                    Button(
                        onClick = {
                            viewModel.detectRIndexes()
                            showConfirmDetectRPeaksDialog = false
                        }
                    ) {
                        // The confirm button reuses the title string as its label.
                        Text(stringResource(Res.string.detect_r_peaks))
                    }
                },
                dialogBodyText = {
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
        // The controller opened by the export action decides when this dialog is shown. Choosing a
        // file export closes the dialog before the save prompt starts, and the user's split choice
        // is passed through unchanged.
        DialogWithController(
            controller = howExportHrvDataDialogController,
        ) {
            HowToExportHrvDataDialogView(
                onExportByFile = { splitWaveformsInMultiplesFiles ->
                    howExportHrvDataDialogController.close()
                    selectFileAndExportHrvData(
                        splitWaveformsInMultiplesFiles = splitWaveformsInMultiplesFiles
                    )
                },
                onDismissRequest = { howExportHrvDataDialogController.close() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 8.dp,
                    )
            )
        }
    }
}
