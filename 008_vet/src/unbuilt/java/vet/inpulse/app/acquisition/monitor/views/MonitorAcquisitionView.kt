/*
 * Lays out the live monitoring screen: the charts fill the left side, the vital-sign boxes sit at
 * the right edge, and the top bar, a shaded bottom overlay and an optional debug panel are drawn
 * over the charts. The charts' end padding follows the boxes' width, which comes from the window
 * size class outside PiP and from the measured PiP boxes inside it. The top bar and overlay hide
 * themselves after a delay: touches on the charts emit into a shared flow, and the collector
 * restarts the hide timer on each emission. While the top bar is pressed, a flag stops the timer
 * from hiding anything.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.channels.BufferOverflow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.boxes.MonitorAcquisitionBoxesView
import vet.inpulse.app.acquisition.monitor.views.boxes.PiPMonitorAcquisitionBoxesView
import vet.inpulse.app.acquisition.monitor.views.components.MonitorAcquisitionTopBarView
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.localWindowSizeClass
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
    // With one buffered slot and DROP_OLDEST, tryEmit never fails, so rapid touches collapse into
    // the latest event instead of being lost or blocking the pointer loop.
    val eventMemory = remember { MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
    val isIconsVisible = remember { mutableStateOf(true) }
    val canHide = remember { mutableStateOf(true) }
    // The top bar counts as visible only outside PiP and while the icons are shown; keying
    // remember on both inputs rebuilds the derived state whenever either changes.
    val isTopBarVisible = remember(isInPiPMode, isIconsVisible.value) { derivedStateOf { !isInPiPMode && isIconsVisible.value } }
    val shadow = if (isTopBarVisible.value) Modifier.shadowTopBottom(Color.Black, 80.dp, 80.dp, 1.dp) else Modifier
    val showDebugValues = remember { mutableStateOf(false) }
    // Debug panel top offset: 60dp keeps it below the shown top bar, 16dp once the bar hides,
    // animated between the two.
    val paddingAnimated = animateDpAsState(
        targetValue = if (isTopBarVisible.value) 60.dp else 16.dp
    )
    val windowSizeClass = localWindowSizeClass.currentOrThrow
    // Starts at 12dp so the charts' end padding is 12 − 12 = 0 until the effect below or the PiP
    // measurement sets a real width.
    val boxesWidth = remember { mutableStateOf(12.dp) }
    // Reruns on window size or PiP changes; in PiP it leaves the width alone because the PiP boxes
    // report their own measured width, and on leaving PiP it restores the fixed width.
    LaunchedEffect(windowSizeClass, isInPiPMode) {
        if(isInPiPMode.not()) {
            // Expanded windows get 360dp boxes, all other width classes 240dp.
            boxesWidth.value = if(windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) 360.dp else 240.dp
        }
    }
    // Charts stop 12dp short of the boxes' width, so they run slightly under the boxes, which are
    // drawn later and sit on top; for example 360dp boxes give 348dp of end padding. A zero width
    // maps straight to zero padding.
    val leftChartsBoxPadding = remember(boxesWidth.value) { derivedStateOf { if (boxesWidth.value == 0.dp) 0.dp else boxesWidth.value - 12.dp } }

    val delayTime = 4.seconds
    // The constant key runs this once for the screen's lifetime, hiding the icons about 4 seconds
    // after it first appears, separate from the touch-driven timer below.
    LaunchedEffect("firstHide") {
        hideShadow(delayTime, canHide, isIconsVisible)
    }
    LaunchedEffect("hide") {
        // collectLatest cancels a hideShadow still waiting in its delay when a new touch event
        // arrives, so the 4-second countdown restarts from the last touch.
        eventMemory.collectLatest { hideShadow(delayTime, canHide, isIconsVisible) }
    }
    val backgroundModifier = modifier.background(MaterialTheme.colorScheme.surface)
    // The border is drawn only while the alert state reports issues, with its color animated by
    // rememberAnimatedAlertColor.
    val boxModifier = if(alertState.anyIssues) backgroundModifier.border(4.dp, rememberAnimatedAlertColor()) else backgroundModifier
    BoxWithConstraints(boxModifier, contentAlignment = Alignment.CenterEnd) {
        Box(modifier
            .padding(end = leftChartsBoxPadding.value)
            .fillMaxWidth()) {
            leftChartsView(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap shows the icons and restarts the hide timer, so icons brought back
                        // by a tap hide again after the delay.
                        detectTapGestures {
                            isIconsVisible.value = true
                            eventMemory.tryEmit(Unit)
                        }
                    }
                    .pointerInput(Unit, Unit) {
                        // Every touch on the charts restarts the hide timer while the icons are shown
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent()
                                // Touches are forwarded only while the icons are visible and the
                                // top bar isn't pressed. A tap on hidden icons is handled by the
                                // tap detector instead, which starts the timer itself.
                                if (canHide.value && isIconsVisible.value) {
                                    eventMemory.tryEmit(Unit)
                                }
                            }
                        }
                    }
            )
            // Toggled by the top bar's onClickDamnGod callback; aligned top-end over the charts.
            if (showDebugValues.value) {
                AcquisitionDebugView(
                    Modifier
                        .padding(top = paddingAnimated.value, end = 16.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .align(Alignment.TopEnd)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    debugData
                )
            }
            // The bottom overlay fades in and out together with the top bar, with the shadow
            // applied only while the bar is visible.
            AnimatedVisibility(
                visible = isTopBarVisible.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(shadow.fillMaxSize()) {
                    bottomOverlayView()
                }
            }
            // Composed last in this Box, so it draws over the charts and the overlay; it always
            // stays composed and receives its visibility as a parameter.
            MonitorAcquisitionTopBarView(
                Modifier
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) {
                        // Keep the top bar from hiding while it is being pressed
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                // canHide goes false while any pointer on the bar is down and true
                                // again on release. If the hide delay ends while the bar is held,
                                // nothing hides and the icons stay until another chart touch
                                // restarts the timer.
                                canHide.value = event.changes.none { it.pressed }
                            }
                        }
                    }
                    .fillMaxWidth(),

                recordingState,
                isTopBarVisible.value,

                acquisitionTotalTime,
                isPlaying,
                isSoundOn,
                inSnooze,

                batteryInfo,
                connectionState,
                canRecord,

                species,
                customSpeciesName,
                patientName,
                breed,
                onOpenPatientInfoRequest,
                onClickDamnGod = { showDebugValues.value = !showDebugValues.value },
                onRecordRequest = onRecordRequest,
                onShowManageInfusionsDialog = onShowManageInfusionsDialog,
                onShowManageEventsDialog = onShowManageEventsDialog,
                onChartPreviewRequest = onChartPreviewRequest,
                onPlayPauseBtnPressed = onPlayPauseAction,
                onSoundRequest = onSoundRequest,
                onSnoozeAlertRequest = onSnoozeAlertRequest,
                onFinishAcquisitionRequest = onFinishAcquisitionRequest,
                onShowAcquisitionConfigurationDialog = onShowAcquisitionConfigurationDialog,
                onToggleDarkMode = onToggleDarkMode,
                onClickPiP = enterPipModeRequest,
            )
        }
        // PiP boxes take 40% of the available width instead of a fixed size.
        if(isInPiPMode) {
            // The measured width of the PiP boxes drives the charts' end padding
            PiPMonitorAcquisitionBoxesView(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.4f)
                    .align(Alignment.CenterEnd)
                    .onSizeChanged {
                        // The size arrives in pixels and is converted with the density read at the
                        // top; for example 400px at density 2 gives 200dp, and so 188dp of chart
                        // padding.
                        val width = with(density) { it.width.toDp() }
                        boxesWidth.value = width
                    },
                ecgBoxState,
                ppgBoxState,
                nibpBoxState,
                temperatureBoxState,
                capnoBoxState,
                emitApneaAlert,
                alertState,
                isCapnoVisible,
            )
        } else {
            // Only the full-size boxes receive the calibration, measurement and view-mode
            // callbacks; their width comes from the size class chosen in the effect above.
            MonitorAcquisitionBoxesView(
                Modifier
                    .fillMaxHeight()
                    .width(boxesWidth.value)
                    .align(Alignment.CenterEnd),
                ecgBoxState,
                ppgBoxState,
                nibpBoxState,
                temperatureBoxState,
                capnoBoxState,
                emitApneaAlert,
                alertState,
                isCapnoVisible,
                onCalibratePpgRequest,
                onCalibrateCapnoRequest,
                onMeasureButtonClicked,
                onToggleViewMode
            )
        }
    }
}

/**
 * Waits for the delay, then hides the icons only if the top bar isn't being pressed at that
 * moment; it does not retry when the bar is held. When run from collectLatest, a newer event
 * cancels it during the delay, so no hide happens for the older event.
 */
private suspend fun hideShadow(
    delayTime: Duration,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
) {
    delay(delayTime)
    if (canHide.value) {
        isIconsVisible.value = false
    }
}
