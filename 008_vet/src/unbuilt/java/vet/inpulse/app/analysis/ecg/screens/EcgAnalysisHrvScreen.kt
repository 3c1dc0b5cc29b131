/*
 * Shows the HRV analysis of one recording by connecting a view model that Koin builds for the
 * analysis id to the HrvAnalysisView composable. Content collects every state flow of the view
 * model, plus the chart config from preferences, into Compose state, so each new value recomposes
 * the view. User actions go back to the view model as method references. Two local flags decide
 * whether the histogram settings dialog or the R-peak detection confirmation is drawn over the
 * view. R-peak detection starts only after the user confirms it in that dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.detect_r_peaks

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.views.hrv.HrvAnalysisView
import vet.inpulse.app.analysis.ecg.views.hrv.components.HistogramSettingsDialogView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.views.ConfirmDialog

import kotlin.uuid.Uuid

/**
 * A Voyager screen whose only state is analysisId, which picks the analysis whose HRV data the
 * view model loads.
 */
class EcgAnalysisHrvScreen(
    val analysisId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The analysis id goes to the Koin definition as an injection parameter, so the view model
        // it returns is tied to this analysis.
        val viewModel = koinInject<EcgAnalysisHrvViewModel> {
            parametersOf(analysisId)
        }
        val preferences = koinInject<AppPreferences>()
        // Each delegated value re-reads its flow's current state, so a new emission recomposes
        // only the readers of that value.
        val chartData by viewModel.chartData.collectAsState()
        val recordLeads by viewModel.recordLeads.collectAsState()
        val speed by viewModel.speed.collectAsState()
        val gain by viewModel.gain.collectAsState()
        val currentHeartRate by viewModel.currentChartHeartRate.collectAsState()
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
        val histogramControlledByGroupsAmount by viewModel.histogramControlledByGroupsAmount.collectAsState()
        val histogramGroupsAmount by viewModel.histogramGroupsAmount.collectAsState()
        val histogramGroupStep by viewModel.histogramStep.collectAsState()
        val editMode by viewModel.editMode.collectAsState()
        val selectedTab by viewModel.selectedTab.collectAsState()
        val chartConfig by preferences.chartConfig.collectAsState()

        // rememberSaveable keeps both dialog flags across recreation of the screen, for example a
        // configuration change, so an open dialog stays open.
        var openHistogramSettingsDialog by rememberSaveable { mutableStateOf(false) }
        var showConfirmDetectRPeaksDialog by rememberSaveable { mutableStateOf(false) }

        // Only the first entry of chartData reaches the view, and it is null when the list is
        // empty. The three heart rates are converted with toInt, so a fractional rate such as 72.9
        // is shown as 72. The detect and histogram settings callbacks set local flags instead of
        // calling the view model. The view then shows a dialog before anything changes.
        HrvAnalysisView(
            modifier = Modifier.fillMaxSize(),
            chartData = chartData.firstOrNull(),
            recordLeads = recordLeads,
            speed = speed,
            gain = gain,
            currentHeartRate = currentHeartRate,
            hrvAnalysisInterval = analysisInterval,
            hrvData = hrvData,
            rrList = rrList,
            histogram = histogram,
            hrvDetailsMinHeartRate = minHeartRate.toInt(),
            hrvMeanHeartRate = meanHeartRate.toInt(),
            hrvDetailsMaxHeartRate = maxHeartRate.toInt(),
            waveformsInfos = waveformsInfos,
            parameters = parameters,
            selectedLead = selectedLead,
            calculusLead = calculusLead,
            selectedTab = selectedTab,
            chartConfig = chartConfig,
            waveformScrollState = viewModel.waveformScrollState,
            scrollToAbsoluteDownsampledIndex = scrollToAbsoluteDownsampledIndex,
            chartVisibleIndexes = chartVisibleIndexes,
            editMode = editMode,
            onGoPrevious = viewModel::goPrevious,
            onGoNext = viewModel::goNext,
            onDetectRPeaksClick = { showConfirmDetectRPeaksDialog = true },
            onChartDoubleClick = viewModel::onChartRPeakClick,
            onSpeedChange = viewModel::saveSpeed,
            onGainChange = viewModel::saveGain,
            onShowHideRedBackgroundChange = viewModel::saveShowHideRedBackground,
            onHistogramSettingsClick = { openHistogramSettingsDialog = true },
            onSelectCalculusLead = viewModel::selectCalculusLead,
            onSelectLead = viewModel::selectLead,
            onScrollDown = viewModel::scrollDown,
            onScrollUp = viewModel::scrollUp,
            onSelectTab = viewModel::selectTab,
            onEditModeChange = viewModel::setEditMode,
            onVisibleIndexesChange = viewModel::setVisibleIndexes,
        )

        // The dialog reads the histogram settings from the collected flows and writes changes back
        // through the view model's setters. Its fields therefore show a new value only after the
        // view model publishes it. Dismissing the dialog only clears the local flag.
        if (openHistogramSettingsDialog) {
            HistogramSettingsDialogView(
                controlledByAmount = histogramControlledByGroupsAmount,
                itemsAmount = histogramGroupsAmount,
                step = histogramGroupStep,
                onDismiss = { openHistogramSettingsDialog = false },
                onControlledByAmount = viewModel::setHrvHistogramControlledByGroupsAmount,
                onAmountChange = viewModel::setHrvHistogramGroupsAmount,
                onStepChange = viewModel::setHrvHistogramStep
            )
        }

        // Confirming first clears the flag and then calls detectRPeaks, so the dialog closes in
        // the same step that starts detection. Dismissing it closes it without detecting. The
        // optional content shows the selected lead's name and the analysis interval in its string
        // form, so the user can see what detection will run on.
        if (showConfirmDetectRPeaksDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.detect_r_peaks),
                onDismiss = {
                    showConfirmDetectRPeaksDialog = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showConfirmDetectRPeaksDialog = false
                            viewModel.detectRPeaks()
                        }
                    ) {
                        // The confirm button reuses the dialog title's string resource as its
                        // label.
                        Text(text = stringResource(Res.string.detect_r_peaks))
                    }
                },
                optionalContent = {
                    Text(text = "${selectedLead.name} $analysisInterval")
                }
            )
        }
    }
}
