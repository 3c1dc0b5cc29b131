/*
 * Lays out the live monitoring screen: a chart area on the left, measurement boxes pinned to the
 * right, and a fading overlay and top bar drawn over the charts. Bar visibility rests on
 * isIconsVisible, canHide and a one-slot shared flow. A released touch on the charts shows the
 * bars and emits into the flow, and a collector restarts a four-second countdown on each emission,
 * after which the bars hide unless the top bar is being pressed. keepBarsAlwaysVisible pins the
 * bars on, and PiP mode hides the top bar and swaps in a compact box view whose measured width
 * drives the chart padding.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.boxes.MonitorAcquisitionBoxesView
import vet.inpulse.app.acquisition.monitor.views.boxes.PiPMonitorAcquisitionBoxesView
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.acquisition.monitor.views.components.MonitorAcquisitionTopBarView
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.shadowTopBottom
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

@Composable
fun MonitorAcquisitionView(
	modifier: Modifier,
	ecgBoxState: EcgBoxState,
	ppgBoxState: PpgBoxState,
	nibpBoxState: NibpBoxState,
	acquisitionTotalTime: String,
	temperatureBoxState: TemperatureBoxState,
	capnoBoxState: CapnoBoxState,
	emitApneaAlert: Boolean,
	alertState: AcquisitionAlertState,
	inSnooze: Boolean,
	recordingState: RecordingState,
	isPlaying: Boolean,
	isSoundOn: Boolean,
	batteryInfo: BatteryInfoModel?,
	connectionState: DeviceConnectionState,
	canRecord: Boolean,
	species: KnownSpecies,
	customSpeciesName: String?,
	patientName: String,
	breed: String?,
	isCapnoVisible: Boolean,
	debugData: AcquisitionDebugData,
	isInPiPMode: Boolean,
	keepBarsAlwaysVisible: Boolean,
	onOpenPatientInfoRequest: () -> Unit,
	leftChartsView: @Composable (Modifier) -> Unit,
	bottomOverlayView: @Composable BoxScope.() -> Unit,
	onRecordRequest: () -> Unit,
	onChartPreviewRequest: () -> Unit,
	onPlayPauseAction: () -> Unit,
	onSoundRequest: () -> Unit,
	onSnoozeAlertRequest: () -> Unit,
	onFinishAcquisitionRequest: () -> Unit,
	onShowAcquisitionConfigurationDialog: () -> Unit,
	onShowManageInfusionsDialog: () -> Unit,
	onShowManageEventsDialog: () -> Unit,
	onCalibratePpgRequest: () -> Unit,
	onCalibrateCapnoRequest: () -> Unit,
	onMeasureButtonClicked: () -> Unit,
	onToggleDarkMode: () -> Unit,
	onToggleViewMode: (MonitorChartsViewMode) -> Unit,
	enterPipModeRequest: () -> Unit,
) {

	val density = LocalDensity.current
	val delayTime = 4.seconds
	// With replay 1 and DROP_OLDEST, tryEmit never suspends and never fails; only the newest tap
	// is kept, which is all the collector needs to restart its countdown.
	val eventMemory = remember { MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
	val isIconsVisible = remember { mutableStateOf(true) }
	// The top bar shows only outside PiP and while the icons are visible; both inputs are remember
	// keys, so the derived value is rebuilt when either changes.
	val isTopBarVisible by remember(isInPiPMode, isIconsVisible.value) {
		derivedStateOf { !isInPiPMode && isIconsVisible.value }
	}
	// Set to false while a finger is on the top bar, so a countdown that ends during that press
	// does not hide the bars.
	val canHide = remember { mutableStateOf(true) }
	val shadowModifier =
		if (isTopBarVisible) {
			// The shadow is only applied while the top bar is shown, so PiP and hidden-bar states
			// draw the charts without darkened edges.
			Modifier.shadowTopBottom(Color.Black, 80.dp, 80.dp, 1.dp)
		} else {
			Modifier
		}
	val showDebugValues = remember { mutableStateOf(false) }
	// The debug panel sits 60dp down while the top bar is visible, keeping it clear of the bar,
	// and slides up to 16dp when the bar hides.
	val animatedDebugPadding by animateDpAsState(if (isTopBarVisible) 60.dp else 16.dp)

	// Width of the right-hand boxes, chosen from the window width class
	val windowSizeClass = LocalWindowSizeClass.currentOrThrow
	// The starting value of 12.dp makes the derived padding 0 until the effect below or the PiP
	// size callback supplies a real width.
	val boxesSizeWidth = remember { mutableStateOf(12.dp) }
	// In PiP the width comes from onSizeChanged on the compact boxes instead, so this is skipped
	// there; because isInPiPMode is a key, leaving PiP runs it again, for example Expanded gives
	// 360.dp and anything else 240.dp.
	LaunchedEffect(windowSizeClass, isInPiPMode) {
		if (!isInPiPMode) {
			boxesSizeWidth.value = if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 360.dp else 240.dp
		}
	}
	val boxesSizePadding by remember(boxesSizeWidth.value) {
		derivedStateOf {
			// Subtracting 12.dp lets the charts run 12dp under the boxes, so 240.dp becomes 228.dp
			// of padding; a zero width stays at zero rather than turning into -12.dp.
			if (boxesSizeWidth.value == 0.dp) 0.dp else boxesSizeWidth.value - 12.dp
		}
	}
	// Starts the first countdown when the screen opens unpinned, and a change of
	// keepBarsAlwaysVisible cancels any pending countdown and either pins the bars or starts a new
	// one.
	LaunchedEffect(keepBarsAlwaysVisible) {
		if (keepBarsAlwaysVisible) {
			isIconsVisible.value = true
		} else {
			hideShadow(keepBarsAlwaysVisible, delayTime, canHide, isIconsVisible)
		}
	}
	// collectLatest cancels the running delay whenever a new emission arrives, so each tap
	// restarts the full four seconds; keying on keepBarsAlwaysVisible relaunches the collector so
	// hideShadow sees the current flag.
	LaunchedEffect(keepBarsAlwaysVisible) {
		eventMemory.collectLatest {
			hideShadow(keepBarsAlwaysVisible, delayTime, canHide, isIconsVisible)
		}
	}

	val containerModifier =
		modifier
			.background(MaterialTheme.colorScheme.surface)
			.let {
				// Any alert issue wraps the whole screen in a 4dp animated border.
				if (alertState.anyIssues) {
					it.border(4.dp, rememberAnimatedAlertColor())
				} else {
					it
				}
			}
	BoxWithConstraints(
		modifier = containerModifier,
		contentAlignment = Alignment.CenterEnd,
	) {
		// The end padding keeps the chart area clear of the boxes except for the 12dp overlap
		// computed above.
		Box(modifier = modifier.padding(end = boxesSizePadding).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
			// Left measurements
			leftChartsView(
				Modifier
					.fillMaxSize()
					.pointerInput(keepBarsAlwaysVisible) {
						// When the bars are pinned this handler installs nothing; the supervisor
						// below still emits, but hideShadow then returns at once.
						if (keepBarsAlwaysVisible) return@pointerInput
						// Show bars on single tap & drag
						awaitEachGesture {
							do {
								val event: PointerEvent = awaitPointerEvent()
								// Only consider the tap once the pointer is released
								when {
									// Fires once all pointers are up, so a drag shows the bars
									// only at release, and restarts the hide timer for them.
									event.changes.none { it.pressed } -> {
										// Fires once every pointer is up, so a drag shows the bars
										// only on release; break ends the loop after the first
										// release.
										isIconsVisible.value = true
										eventMemory.tryEmit(Unit)
										break
									}
								}
							} while (event.changes.any { it.pressed })
						}
					}
					// Supervisor for hiding bars
					.pointerInput(Unit, Unit) {
						// While the bars are shown and not held, every release on the charts emits
						// again, so touching the charts keeps pushing the hide back; emitting
						// alongside the handler above is harmless because collectLatest keeps only
						// the latest.
						awaitEachGesture {
							do {
								val event: PointerEvent = awaitPointerEvent()
								// Only consider the tap once the pointer is released
								when {
									event.changes.none { it.pressed } ->
										if (isIconsVisible.value && canHide.value) {
											eventMemory.tryEmit(Unit)
										}
								}
							} while (event.changes.any { it.pressed })
						}
					},
			)
			// Toggled by a long click on the top bar.
			if (showDebugValues.value) {
				AcquisitionDebugView(
					Modifier
						.padding(top = animatedDebugPadding, end = 16.dp)
						.clip(MaterialTheme.shapes.medium)
						.align(Alignment.TopEnd)
						.background(MaterialTheme.colorScheme.surfaceVariant),
					debugData,
				)
			}
			AnimatedVisibility(
				visible = isTopBarVisible,
				enter = fadeIn(),
				exit = fadeOut(),
			) {
				Box(
					modifier = Modifier.fillMaxSize().then(shadowModifier),
					contentAlignment = Alignment.TopStart,
				) {
					bottomOverlayView()
				}
			}
			val barHoverModifier =
				if (isTopBarVisible) {
					// Installed only while the bar is shown, so no hide lock can be taken while
					// the bar is hidden.
					Modifier.pointerInput(Unit) {
						awaitEachGesture {
							do {
								val event: PointerEvent = awaitPointerEvent()
								// Only consider the tap once the pointer is released
								when {
									event.changes.none { it.pressed } -> break
									// Any press on the bar blocks hiding for the rest of the
									// gesture.
									event.changes.any { it.pressed } -> canHide.value = false
								}
							} while (event.changes.any { it.pressed })
							// Released once the gesture ends, but a countdown that already expired
							// during the press left the bars shown, and they stay until a later
							// tap starts a new countdown.
							canHide.value = true
						}
					}
				} else {
					Modifier
				}
			MonitorAcquisitionTopBarView(
				modifier = Modifier.padding(horizontal = 8.dp).then(barHoverModifier).fillMaxWidth(),
				recordingState = recordingState,
				isTopBarVisible = isTopBarVisible,
				acquisitionTotalTime = acquisitionTotalTime,
				isPlaying = isPlaying,
				isSoundOn = isSoundOn,
				inSnooze = inSnooze,
				batteryInfo = batteryInfo,
				connectionState = connectionState,
				canRecord = canRecord,
				species = species,
				customSpeciesName = customSpeciesName,
				patientName = patientName,
				breed = breed,
				onOpenPatientInfoRequest = onOpenPatientInfoRequest,
				onShowDebugValuesLongClick = { showDebugValues.value = !showDebugValues.value },
				onRecordRequest = onRecordRequest,
				onEditDrugsInCourseRequest = onShowManageInfusionsDialog,
				onEditEventsRequest = onShowManageEventsDialog,
				onChartPreviewRequest = onChartPreviewRequest,
				onPlayPauseAction = onPlayPauseAction,
				onSoundRequest = onSoundRequest,
				onSnoozeAlertRequest = onSnoozeAlertRequest,
				onFinishAcquisitionRequest = onFinishAcquisitionRequest,
				onAcquisitionSettingsRequest = onShowAcquisitionConfigurationDialog,
				onToggleDarkMode = onToggleDarkMode,
				enterPipModeRequest = enterPipModeRequest,
			)
		}
		if (isInPiPMode) {
			// The compact boxes take 40% of the width, and their measured size feeds
			// boxesSizeWidth, so the chart padding follows the PiP window size.
			PiPMonitorAcquisitionBoxesView(
				modifier =
					Modifier
						.fillMaxHeight()
						.fillMaxWidth(0.4f)
						.align(Alignment.CenterEnd)
						.onSizeChanged {
							// Converts the measured pixel width to dp with the current density,
							// because the padding is computed in dp.
							boxesSizeWidth.value = with(density) { it.width.toDp() }
						},
				ecgBoxState = ecgBoxState,
				ppgBoxState = ppgBoxState,
				nibpBoxState = nibpBoxState,
				temperatureBoxState = temperatureBoxState,
				capnoBoxState = capnoBoxState,
				emitApneaAlert = emitApneaAlert,
				alertState = alertState,
				isCapnoVisible = isCapnoVisible,
			)
		} else {
			// Right measurements
			MonitorAcquisitionBoxesView(
				modifier =
					Modifier
						.fillMaxHeight()
						.width(boxesSizeWidth.value)
						.align(Alignment.CenterEnd),
				ecgBoxState = ecgBoxState,
				ppgBoxState = ppgBoxState,
				nibpBoxState = nibpBoxState,
				temperatureBoxState = temperatureBoxState,
				capnoBoxState = capnoBoxState,
				emitApneaAlert = emitApneaAlert,
				alertState = alertState,
				isCapnoVisible = isCapnoVisible,
				onCalibratePpgRequest = onCalibratePpgRequest,
				onCalibrateCapnoRequest = onCalibrateCapnoRequest,
				onMeasureButtonClicked = onMeasureButtonClicked,
				onToggleViewMode = onToggleViewMode,
			)
		}
	}
}

/**
 * Waits delayTime and then hides the bars only if the top bar is not being pressed; if the
 * caller's coroutine is cancelled during the delay, nothing is hidden. When the bars are pinned it
 * returns at once without waiting.
 */
private suspend fun hideShadow(
	keepBarsAlwaysVisible: Boolean,
	delayTime: Duration,
	canHide: MutableState<Boolean>,
	isIconsVisible: MutableState<Boolean>,
) {
	if (keepBarsAlwaysVisible) return
	delay(delayTime)
	if (canHide.value) {
		isIconsVisible.value = false
	}
}
