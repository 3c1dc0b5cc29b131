package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Holds only UI-local state (hover, scroll, gain override, sample scale) and forwards every other
 * value and callback unchanged to HrvGraphViewContent.
 */
@Composable
fun HrvGraphView(
	modifier: Modifier = Modifier,
	speed: EcgSpeed,
	gain: EcgGain,
	chartSelectedLead: EcgLead,
	calculusLead: EcgLead,
	analysisInterval: EcgHrvAnalysisInterval,
	hrvData: List<List<HrvPoint>>,
	maxHeartRate: Int,
	meanHeartRate: Int,
	minHeartRate: Int,
	chartConfig: ChartSettingsData,
	leadItems: Set<EcgLead>,
	currentHeartRateState: Int?,
	ecgChartData: OfflineEcgChartData?,
	waveformsInfos: AnalysisWaveformsInfos,
	waveformScrollState: WaveformScrollState,
	indexToScroll: Int?,
	ecgChartVisibleIndexes: IntRange,
	editMode: Boolean,
	exportHrvDataState: ExportHrvDataState?,
	showFps: Boolean,
	onEditModeChanged: (Boolean) -> Unit,
	onSelectRegionRequest: (IntRange) -> Unit,
	onDetectRPeaksRequest: () -> Unit,
	onEcgChartVisibleIndexesChanged: (IntRange) -> Unit,
	onUpdateRIndexRequest: (rIndex: Int) -> Unit,
	onEcgSpeedChanged: (EcgSpeed) -> Unit,
	onEcgSelectedLeadChanged: (EcgLead) -> Unit,
	onScrollToIndexOnModuleRequest: (sampleIndex: Int, ecgAnalysisModule: EcgAnalysisModules) -> Unit,
	onScrollToIndexPerformed: () -> Unit,
	onMaxHeartRateChanged: (Int) -> Unit,
	onMeanHeartRateChanged: (Int) -> Unit,
	onMinHeartRateChanged: (Int) -> Unit,
	onResetHeartRatesRequested: () -> Unit,
	onExportHrvDataRequested: () -> Unit,
) {
	// Remembered so the same interaction source survives recomposition. A new source would drop
	// the current hover state.
	val interactionSelectRegionIcon = remember { MutableInteractionSource() }
	val isSelectRegionHovered by interactionSelectRegionIcon.collectIsHoveredAsState()
	val hoverSelectRegionIconColor = if (isSelectRegionHovered) {
		MaterialTheme.colorScheme.inversePrimary
	} else {
		MaterialTheme.colorScheme.onPrimary
	}
	val scope = rememberCoroutineScope()
	// Holds 0f until HrvGraphViewContent writes it. Creating it here keeps the value across
	// recompositions of the content.
	val pixelsPerSample = remember { mutableStateOf(0f) }
	// These transitions are built again on every composition rather than remembered. Each pairs a
	// fade with a horizontal size change.
	val enter: EnterTransition = fadeIn() + expandHorizontally()
	val exit: ExitTransition = fadeOut() + shrinkHorizontally()
	val scrollState = rememberScrollState()
	// The adapter is built on the same scrollState passed to the content, so the scrollbar and the
	// scrolled area stay in step.
	val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

	// Selectors
	val selectorsColor = animateColorAsState(
		MaterialTheme.colorScheme.primary
	)

	val selectorsBackgroundColor = animateColorAsState(
		MaterialTheme.colorScheme.surface
	)
	// Keyed on gain, so a new gain value discards any local adjustment and restarts from that
	// gain's gainValue; between gain changes the value survives recomposition.
	val customEcgGain = remember(gain) { mutableFloatStateOf(gain.gainValue) }


	// Its receiver is passed down as boxScope, so the content can read the measured constraints.
	BoxWithConstraints(modifier = modifier) {

		HrvGraphViewContent(
			rememberAdapterScroll = rememberAdapterScroll,
			waveformScrollState = waveformScrollState,
			scope = scope,
			scrollState = scrollState,
			analysisInterval = analysisInterval,
			chartConfig = chartConfig,
			calculusLead = calculusLead,
			hrvData = hrvData,
			minHeartRate = minHeartRate,
			meanHeartRate = meanHeartRate,
			maxHeartRate = maxHeartRate,
			editMode = editMode,
			waveformsInfos = waveformsInfos,
			ecgChartVisibleIndexes = ecgChartVisibleIndexes,
			exportHrvDataState = exportHrvDataState,
			onSelectRegionRequest = onSelectRegionRequest,
			onMinHeartRateChanged = onMinHeartRateChanged,
			onMeanHeartRateChanged = onMeanHeartRateChanged,
			onMaxHeartRateChanged = onMaxHeartRateChanged,
			onExportHrvDataRequested = onExportHrvDataRequested,
			enter = enter,
			exit = exit,
			interactionSelectRegionIcon = interactionSelectRegionIcon,
			onDetectRPeaksRequest = onDetectRPeaksRequest,
			onResetHeartRatesRequested = onResetHeartRatesRequested,
			hoverSelectRegionIconColor = hoverSelectRegionIconColor,
			customEcgGain = customEcgGain,
			ecgChartData = ecgChartData,
			speed = speed,
			currentHeartRateState = currentHeartRateState,
			indexToScroll = indexToScroll,
			showFps = showFps,
			onUpdateRIndexRequest = onUpdateRIndexRequest,
			onEcgChartVisibleIndexesChanged = onEcgChartVisibleIndexesChanged,
			onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
			onScrollToIndexPerformed = onScrollToIndexPerformed,
			pixelsPerSample = pixelsPerSample,
			onEcgSpeedChanged = onEcgSpeedChanged,
			chartSelectedLead = chartSelectedLead,
			leadItems = leadItems,
			onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
			selectorsColor = selectorsColor,
			selectorsBackgroundColor = selectorsBackgroundColor,
			onEditModeChanged = onEditModeChanged,
			isSelectRegionHovered = isSelectRegionHovered,
			boxScope = this,
		)
	}
}
