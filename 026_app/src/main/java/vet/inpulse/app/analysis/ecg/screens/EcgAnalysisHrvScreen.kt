/*
 * Renders the heart rate variability screen of one ECG analysis as a Voyager screen. Content
 * resolves the HRV view model and the analysis view model through Koin with the screen's
 * analysisId, collects their state flows, and passes the values into HrvAnalysisView together with
 * view-model method references as callbacks. Beside the view it hosts three dialogs: histogram
 * settings and R-peak confirmation are toggled by saveable booleans, while the export choice uses
 * a dialog controller. Both export paths end in selectFileAndExportHrvData, which names the file
 * from the record infos, opens the platform save picker and hands the chosen file and split flag
 * to the HRV view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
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
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.perPlatformSaveFile
import vet.inpulse.app.util.suggestedFileName
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.confirm_data_overwritten_message
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.detect_r_peaks_message
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.export_hrv_data
import zalnenex.app.generated.resources.hrv_abbreviation
import zalnenex.app.generated.resources.hrv_export_one_file_per_trace
import zalnenex.app.generated.resources.hrv_export_single_file
import kotlin.uuid.Uuid

/**
 * Heart rate variability of one analysis: wires the HRV view model into HrvAnalysisView and owns
 * the histogram settings, R-peak detection and export dialogs.
 */
class EcgAnalysisHrvScreen(val analysisId: Uuid) : Screen {

    /**
     * Every flow is collected and every remembered value is created before the early return on a
     * missing lead, so those calls run on each composition whether or not the view is drawn.
     */
    @Composable
    override fun Content() {
        // Both view models are resolved with analysisId, so the HRV data and the record infos
        // used for the export file name refer to the same analysis.
        val analysisHrvViewModel =
            koinInject<EcgAnalysisHrvViewModel>(parameters = { parametersOf(analysisId) })
        // This view model is used only for recordInfosViewState, which supplies the reference
        // code, patient name and record date for the export file name.
        val ecgAnalysisViewModel =
            koinInject<EcgAnalysisViewModel>(parameters = { parametersOf(analysisId) })
        // Preferences supply chartConfig, which feeds both the chart configuration and the showFps
        // flag of the view.
        val appPreferences = koinInject<AppPreferences>()
        // The settings object is passed only to perPlatformSaveFile when an export starts.
        val settings = koinInject<InpulseSettings>()
        // This scope is handed to perPlatformSaveFile as its picker scope; a scope from
        // rememberCoroutineScope is cancelled once Content leaves the composition.
        val scope = rememberCoroutineScope()

        // chartData is a collection, and only its first element reaches the view; an empty
        // collection gives the view null.
        val chartData by analysisHrvViewModel.chartData.collectAsState()
        val recordLeads by analysisHrvViewModel.recordLeads.collectAsState()
        val speed by analysisHrvViewModel.speed.collectAsState()
        val gain by analysisHrvViewModel.gain.collectAsState()
        val currentHeartRate by analysisHrvViewModel.currentChartHeartRate.collectAsState()
        val chartVisibleIndexes by analysisHrvViewModel.chartVisibleIndexes.collectAsState()
        // A pending scroll request: the view reports it as done through onScrollToIndexPerformed,
        // which calls clearScrollToIndex so the same index is not scrolled to again.
        val scrollToAbsoluteDownsampledIndex by analysisHrvViewModel.scrollToAbsoluteDownsampledIndex.collectAsState()
        val analysisInterval by analysisHrvViewModel.analysisInterval.collectAsState()

        val hrvData by analysisHrvViewModel.hrvData.collectAsState()
        val rrList by analysisHrvViewModel.rrList.collectAsState()
        val histogram by analysisHrvViewModel.histogram.collectAsState()
        // The three heart rates may be null; the view then receives 0 for each missing value
        // instead of null.
        val minHeartRate by analysisHrvViewModel.minHeartRate.collectAsState()
        val meanHeartRate by analysisHrvViewModel.meanHeartRate.collectAsState()
        val maxHeartRate by analysisHrvViewModel.maxHeartRate.collectAsState()

        val waveformsInfos by analysisHrvViewModel.waveformsInfos.collectAsState()
        val parameters by analysisHrvViewModel.parameters.collectAsState()
        val calculusLead by analysisHrvViewModel.calculusLead.collectAsState()
        val selectedLead by analysisHrvViewModel.selectedLead.collectAsState()
        // These three histogram values are read only by the settings dialog, and each change made
        // there goes back through the matching update method into these same flows.
        val hrvHistogramControlledByGroupsAmount by analysisHrvViewModel.histogramControlledByGroupsAmount.collectAsState()
        val hrvHistogramGroupsAmount by analysisHrvViewModel.histogramGroupsAmount.collectAsState()
        val hrvHistogramStep by analysisHrvViewModel.histogramStep.collectAsState()

        val editMode by analysisHrvViewModel.editMode.collectAsState()
        val selectedTab by analysisHrvViewModel.selectedTab.collectAsState()
        val chartConfig by appPreferences.chartConfig.collectAsState()
        // The export state is read twice: the view shows it, and the export callback uses it to
        // refuse a second export while one is in the Exporting state.
        val exportHrvDataState by analysisHrvViewModel.exportHrvDataState.collectAsState()
        val recordInfosViewState by ecgAnalysisViewModel.recordInfosViewState.collectAsState()

        // With waveformsSizes holding two entries this is true and export opens the choice dialog;
        // with one entry, or none, it is false and export goes straight to the picker with
        // splitting off.
        val hasMultiplesWaveforms = waveformsInfos.waveformsSizes.size > 1

        // Saved with rememberSaveable, so an open settings or confirmation dialog stays open when
        // the saved state is restored.
        var openHistogramSettingsDialog by rememberSaveable { mutableStateOf(false) }
        var showConfirmDetectRPeaksDialog by rememberSaveable { mutableStateOf(false) }
        // Controller-driven, because the export choice closes it from inside its own callback.
        val howExportHrvDataDialogController = rememberDialogController()

        // Both strings are resolved here because stringResource must run in composition, while the
        // export itself starts later from click callbacks outside it.
        val recordString = stringResource(Res.string.ecg_record)
        val hrvLabel = stringResource(Res.string.hrv_abbreviation)
        // No interval yet: an empty one, so the view shows no selection.
        val interval = analysisInterval ?: remember { EcgHrvAnalysisInterval(null, "", "") }

        // A lead is needed for the chart; nothing is drawn until the view model has one.
        val chartLead = selectedLead ?: return

        // Most callbacks go straight to the view model; only R-peak detection, histogram settings
        // and export pass through local dialog state first.
        HrvAnalysisView(
            modifier = Modifier.fillMaxSize(),
            chartData = chartData.firstOrNull(),
            leadItems = recordLeads,
            speed = speed,
            gain = gain,
            currentHeartRateState = currentHeartRate,
            analysisInterval = interval,
            hrvData = hrvData,
            rrList = rrList,
            histogram = histogram,
            minHeartRate = minHeartRate ?: 0,
            meanHeartRate = meanHeartRate ?: 0,
            maxHeartRate = maxHeartRate ?: 0,
            waveformsInfos = waveformsInfos,
            parameters = parameters,
            chartSelectedLead = chartLead,
            calculusLead = calculusLead,
            selectedTab = selectedTab,
            chartConfig = chartConfig,
            waveformScrollState = analysisHrvViewModel.waveformScrollState,
            indexToScroll = scrollToAbsoluteDownsampledIndex,
            ecgChartVisibleIndexes = chartVisibleIndexes ?: IntRange.EMPTY,
            editMode = editMode,
            exportHrvDataState = exportHrvDataState,
            showFps = chartConfig.showFps,
            onEditModeChanged = analysisHrvViewModel::onEditModeChanged,
            onAttachScreenshotToReport = analysisHrvViewModel::screenShotAndAddToReport,
            onSelectRegionRequest = analysisHrvViewModel::selectAnalysisRegionIndexes,
            onDetectRPeaksRequest = { showConfirmDetectRPeaksDialog = true },
            onVisibleIndexesChanged = analysisHrvViewModel::updateVisibleChartIndexes,
            onUpdateRIndexRequest = analysisHrvViewModel::updateRIndex,
            onEcgSpeedChanged = analysisHrvViewModel::updateSpeed,
            onEcgSelectedLeadChanged = analysisHrvViewModel::setSelectedLead,
            onHistogramSettingsRequest = { openHistogramSettingsDialog = true },
            onTabChanged = analysisHrvViewModel::selectTab,
            onScrollToIndexOnModuleRequest = analysisHrvViewModel::scrollToIndexOnModule,
            onScrollToIndexPerformed = analysisHrvViewModel::clearScrollToIndex,
            onMaxHeartRateChanged = analysisHrvViewModel::updateMaxHeartRate,
            onMeanHeartRateChanged = analysisHrvViewModel::updateMeanHeartRate,
            onMinHeartRateChanged = analysisHrvViewModel::updateMinHeartRate,
            onResetHeartRatesRequested = analysisHrvViewModel::resetHeartRates,
            onExportHrvDataRequested = {
                // Ignored while an export is already running
                if (exportHrvDataState !is ExportHrvDataState.Exporting) {
                    // With more than one waveform the user first chooses between one file or one
                    // file per waveform; a single waveform goes straight to the file picker.
                    if (hasMultiplesWaveforms) {
                        // Opening the dialog does not export anything; the export starts only when
                        // HowToExportHrvDataDialogContent reports the user's choice.
                        howExportHrvDataDialogController.open()
                    } else {
                        // A single waveform has nothing to split, so it exports into one file with
                        // splitWaveformsInMultiplesFiles set to false.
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
            },
        )

        // Histogram settings are applied live through the view model, so dismissing only hides it.
        if (openHistogramSettingsDialog) {
            // The dialog takes no values of its own: it shows the collected flows and writes each
            // change back through the view model, which makes the flows emit again.
            HistogramSettingsDialogView(
                controlledByGroupsAmount = hrvHistogramControlledByGroupsAmount,
                groupsAmount = hrvHistogramGroupsAmount,
                step = hrvHistogramStep,
                onBackRequest = { openHistogramSettingsDialog = false },
                onControlledByGroupsAmountChanged = analysisHrvViewModel::updateHistogramControlledByGroupsAmount,
                onGroupsAmountChanged = analysisHrvViewModel::updateHistogramGroupsAmount,
                onStepChanged = analysisHrvViewModel::updateHistogramStep,
            )
        }

        // Detecting R peaks overwrites the current R indexes, so it runs only after confirmation.
        if (showConfirmDetectRPeaksDialog) {
            // The empty discardChangesButton leaves the confirm button as the only action; the
            // dialog otherwise closes through onDismissRequest without detecting anything.
            ConfirmDialog(
                title = stringResource(Res.string.detect_r_peaks),
                onDismissRequest = { showConfirmDetectRPeaksDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            analysisHrvViewModel.detectRIndexes()
                            showConfirmDetectRPeaksDialog = false
                        },
                    ) {
                        // The click starts detectRIndexes first and then clears the flag, so the
                        // dialog disappears on the next composition.
                        Text(stringResource(Res.string.confirm))
                    }
                },
                discardChangesButton = {},
                supportContent = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The message placeholders are filled with the chart lead's name and the
                        // interval's start and end times joined by " - ".
                        Text(
                            text = stringResource(
                                Res.string.detect_r_peaks_message,
                                chartLead.name,
                                "${interval.startTime} - ${interval.endTime}"
                            ),
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // A second line in smaller type warns that the current data will be
                        // overwritten.
                        Text(
                            text = stringResource(Res.string.confirm_data_overwritten_message),
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
            )
        }

        // DialogWithController shows this content only while howExportHrvDataDialogController is
        // open.
        DialogWithController(
            controller = howExportHrvDataDialogController
        ) {
            // The choice dialog is closed before selectFileAndExportHrvData runs, so it is already
            // gone when the save picker is requested.
            HowToExportHrvDataDialogContent(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                onExportRequest = { splitWaveformsInMultiplesFiles ->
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
            )
        }
    }

    /**
     * Builds a suggested name, asks the platform for a destination, and exports only once a file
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
        // The base name comes from the record infos read at click time, so it reflects the latest
        // recordInfosViewState collected before the click.
        val suggestedName = suggestedFileName(
            recordTypeAsString = recordString,
            refCode = recordInfosViewState.refCode,
            patientName = recordInfosViewState.patientInfos.name,
            recordStart = recordInfosViewState.recordDate,
        )
        // The label is appended after an underscore and the extension is txt: a base name "rec"
        // with label "hrv" is offered as "rec_hrv". The same chosen file and split flag go to
        // exportHrvDataToFile, which decides whether one or several files are written; the open
        // and close picker hooks are no-ops.
        perPlatformSaveFile(
            inpulseSettings = settings,
            pickerScope = scope,
            suggestedName = "${suggestedName}_$hrvLabel",
            fileExtension = "txt",
            onOpenFilePicker = {},
            onCloseFilePicker = {},
            onFileSelected = { file ->
                analysisHrvViewModel.exportHrvDataToFile(
                    file = file,
                    splitWaveformsInMultiplesFiles = splitWaveformsInMultiplesFiles,
                )
            },
        )
    }
}

/**
 * Choice between exporting every waveform's HRV data to one file or one file per waveform.
 */
@Composable
private fun HowToExportHrvDataDialogContent(
    modifier: Modifier = Modifier,
    onExportRequest: (splitWaveformsInMultiplesFiles: Boolean) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Options are stacked with 8 dp spacing under a title, and every option is reported through
    // the callbacks rather than acted on here.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(Res.string.export_hrv_data),
            style = MaterialTheme.typography.titleMedium,
        )
        // The filled primary button reports false, so every waveform is written into one file.
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onExportRequest(false) },
        ) {
            Text(stringResource(Res.string.hrv_export_single_file))
        }
        // The outlined button reports true, asking for one file per waveform.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onExportRequest(true) },
        ) {
            Text(stringResource(Res.string.hrv_export_one_file_per_trace))
        }
        // Cancel only closes the dialog through onDismissRequest; no export is requested.
        TextButton(onClick = onDismissRequest) {
            Text(stringResource(Res.string.cancel))
        }
    }
}
