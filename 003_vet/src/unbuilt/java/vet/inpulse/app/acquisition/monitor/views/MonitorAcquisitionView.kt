/*
 * Lays out the live monitoring screen: a chart area on the left, a column of parameter boxes
 * pinned to the right edge, and a top bar and bottom overlay that fade out after a period of
 * inactivity. Pointer activity over the charts shows the controls and, unless hiding is locked,
 * pushes an event into a one-slot shared flow. A collector of that flow restarts a four-second
 * hide timer on each event, and hovering over the top bar locks hiding. The width of the boxes
 * column sets the end padding of the chart area. That width comes from the window width class
 * normally and from the measured box size in picture-in-picture mode, and an active alert adds an
 * animated border around the whole screen.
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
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
import vet.inpulse.app.acquisition.monitor.views.components.MonitorAcquisitionTopBarView
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.shadowTopBottom
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import kotlin.time.Duration.Companion.seconds

/**
 * All monitoring data arrives as parameters and user actions go back out through the callbacks.
 * Only the controls' visibility, the hide lock, the debug panel toggle and the boxes' width are
 * held here as local state.
 */
@Suppress("LongParameterList", "LongMethod")
@Composable
internal fun MonitorAcquisitionView(
    modifier: Modifier,
    ecgBoxState: EcgBoxState,
    ppgBoxState: PpgBoxState,
    nibpBoxState: NibpBoxState,
    acquisitionTotalTime: String,
    temperatureBoxState: TemperatureBoxState,
    capnoBoxState: CapnoBoxState,
    emitApneaAlert: Boolean,
    alertState: AcquisitionAlertState,
    backgroundColor: Color,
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
    leftChartsView: @Composable ((Modifier) -> Unit),
    bottomOverlayView: @Composable (BoxScope.() -> Unit),
    onRecordRequest: () -> Unit,
    onChartPreviewRequest: () -> Unit,
    onPlayPauseAction: () -> Unit,
    onSoundRequest: () -> Unit,
    onAlertRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onShowAcquisitionConfigurationDialog: () -> Unit,
    onShowManageInfusionsDialog: () -> Unit,
    onShowManageEventsDialog: () -> Unit,
    onCalibratePpgRequest: () -> Unit,
    onCalibrateCapnoRequest: () -> Unit,
    onMeasureButtonClicked: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onToggleViewMode: (MonitorChartsViewMode) -> Unit,
    enterPipModeRequest: () -> Unit
) {
    // Needed to turn the measured pixel width of the picture-in-picture boxes into dp.
    val density = LocalDensity.current
    // Idle time before the top bar and overlay fade out; each emitted pointer event restarts this
    // wait.
    val delayTime = 4.seconds
    // One-slot buffer of pointer activity. With replay 1 and DROP_OLDEST, tryEmit always succeeds
    // without suspending, and a burst of events collapses into the latest one.
    val eventMemory = remember {
        MutableSharedFlow<Unit>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }
    // Whether the top bar and overlay should be shown outside picture-in-picture; starts true and
    // is cleared by the hide timer.
    var isIconsVisible by remember { mutableStateOf(true) }
    // Visibility captured at the moment of a press, before the pointer loop forces it to true, so
    // the tap handler can still toggle from the state the user saw.
    var wasIconsVisibleOnPress by remember { mutableStateOf(true) }
    // Picture-in-picture hides the controls whatever isIconsVisible says.
    val isTopBarVisible by remember(isInPiPMode, isIconsVisible) {
        derivedStateOf {
            !isInPiPMode && isIconsVisible
        }
    }
    // Hiding lock, false while the pointer is over the top bar; it is checked before queuing a
    // timer restart and again when the timer fires.
    var canHide by remember { mutableStateOf(true) }
    // The edge shadow is drawn behind the overlay only while the controls are visible.
    val shadow = if (isTopBarVisible) {
        Modifier.shadowTopBottom(
            color = Color.Black,
            startOffset = 80.dp,
            endOffset = 80.dp,
            shadowHeight = 1.dp,
        )
    } else {
        Modifier
    }
    // Toggled from the top bar; shows the debug values panel over the charts.
    var showDebugValues by remember {
        mutableStateOf(false)
    }
    // The debug panel's top padding animates between 60 dp and 16 dp, so the panel moves clear of
    // the top bar while it is shown and back up when it hides.
    val paddingAnimated by animateDpAsState(
        if (isTopBarVisible) {
            60.dp
        } else {
            16.dp
        }
    )

    // Keyed on alertState so the derived value is rebuilt whenever a new alert state is passed in.
    val hasAnyAlert by remember(alertState) {
        derivedStateOf {
            alertState
        }
    }
    // currentOrThrow fails when no window size class has been provided in the composition.
    val windowInfo = LocalWindowSizeClass.currentOrThrow
    // Width of the right-hand boxes column. The 12 dp start value gives zero chart padding until
    // the effect below or the picture-in-picture size measurement replaces it.
    var boxesWidth by remember { mutableStateOf(12.dp) }
    // Outside picture-in-picture the width follows the window class: 360 dp when Expanded, 240 dp
    // otherwise. In picture-in-picture the value is left to the size callback, and leaving that
    // mode re-runs this effect and restores the fixed width.
    LaunchedEffect(windowInfo, isInPiPMode) {
        if (!isInPiPMode) {
            boxesWidth = if (windowInfo.widthSizeClass == WindowWidthSizeClass.Expanded) {
                360.dp
            } else {
                240.dp
            }
        }
    }
    // End padding that keeps the charts left of the boxes column, 12 dp short so the two overlap
    // slightly; for example 360 dp gives 348 dp and 240 dp gives 228 dp. The zero check keeps a
    // zero width from producing a padding of minus 12 dp.
    val leftChartsBoxPadding by remember(boxesWidth) {
        derivedStateOf {
            if (boxesWidth == 0.dp) {
                0.dp
            } else {
                val negativePadding = 12.dp
                boxesWidth - negativePadding
            }
        }
    }

    // Hides the icons after the delay, unless hiding is currently blocked
    suspend fun hideShadow() {
        delay(delayTime)
        if (canHide) {
            isIconsVisible = false
        }
    }

    // Constant key, so this runs once when the view enters composition and hides the controls four
    // seconds after the screen appears, even if the pointer never moves.
    LaunchedEffect("firstHide") {
        hideShadow()
    }
    // Also started once, and it keeps collecting for as long as the view stays composed.
    LaunchedEffect("hide") {
        // collectLatest cancels the pending hideShadow delay whenever a new event arrives, so the
        // controls hide only after four seconds with no emitted activity.
        eventMemory.collectLatest {
            hideShadow()
        }
    }
    val backgroundModifier = modifier.background(MaterialTheme.colorScheme.surface)
    val borderSize = 4.dp
    // An alert state with any issues frames the whole screen in a 4 dp border drawn with the
    // animated alert color.
    val hasBorder = hasAnyAlert.anyIssues
    val topModifier = if (hasBorder) {
        val colorAlert = rememberAnimatedAlertColor()
        backgroundModifier.border(borderSize, colorAlert)
    } else {
        backgroundModifier
    }
    BoxWithConstraints(
        modifier = topModifier,
        contentAlignment = Alignment.CenterEnd
    ) {
        // The chart area fills the width minus the end padding reserved for the boxes column,
        // which is drawn after it at the right edge.
        Box(
            modifier = modifier
                .padding(end = leftChartsBoxPadding)
                .fillMaxWidth()
        ) {
            // Handed to the caller's chart view, so both gesture handlers cover the chart area.
            // Both pointer inputs have constant keys and are never restarted.
            val focusModifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The following pointer handler sets isIconsVisible to true on every event,
                    // so a tap flips the visibility recorded when its press arrived.
                    detectTapGestures {
                        // Example: with the icons hidden, the press records false and shows them,
                        // and the tap sets true so they stay. With the icons shown, the press
                        // records true and the tap sets false, hiding them.
                        isIconsVisible = !wasIconsVisibleOnPress
                    }
                }
                .pointerInput(Unit, Unit) {
                    // Any pointer activity shows the icons and restarts the hide timer
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Press) {
                                // Only a press is recorded, so the move and release events of the
                                // same gesture don't overwrite the value the tap needs.
                                wasIconsVisibleOnPress = isIconsVisible
                            }
                            isIconsVisible = true
                            // While the top bar holds the lock, no timer restart is queued.
                            if (canHide) {
                                eventMemory.tryEmit(Unit)
                            }
                        }
                    }
                }
            leftChartsView(focusModifier)
            // The debug panel sits at the top right of the chart area, below the top bar while it
            // is visible.
            if (showDebugValues) {
                AcquisitionDebugView(
                    modifier = Modifier
                        .padding(
                            top = paddingAnimated,
                            end = 16.dp
                        )
                        .clip(MaterialTheme.shapes.medium)
                        .align(Alignment.TopEnd)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    data = debugData
                )
            }
            // The bottom overlay fades in and out together with the top bar and carries the edge
            // shadow.
            AnimatedVisibility(
                visible = isTopBarVisible,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(shadow)
                ) {
                    bottomOverlayView()
                }
            }
            // The top bar receives isTopBarVisible as showTopBar instead of being wrapped in
            // AnimatedVisibility here. Its own hover handler sets the lock that the chart handler
            // and the timer read.
            MonitorAcquisitionTopBarView(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) {
                        // While the pointer is over the top bar it must not hide
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                when (event.type) {
                                    // Enter locks hiding and Exit releases it; other event types
                                    // leave the lock unchanged, and releasing does not by itself
                                    // restart the timer.
                                    PointerEventType.Enter -> canHide = false
                                    PointerEventType.Exit -> canHide = true
                                }
                            }
                        }
                    }
                    .fillMaxWidth(),
                state = recordingState,
                showTopBar = isTopBarVisible,
                totalTime = acquisitionTotalTime,
                isPlaying = isPlaying,
                isSoundOn = isSoundOn,
                alertState = hasAnyAlert,
                batteryInfo = batteryInfo,
                connectionState = connectionState,
                canRecord = canRecord,
                species = species,
                customSpeciesName = customSpeciesName,
                patientName = patientName,
                breed = breed,
                onOpenPatientInfoRequest = onOpenPatientInfoRequest,
                onShowDebugToggleRequest = { showDebugValues = !showDebugValues },
                onRecordRequest = onRecordRequest,
                onShowEventRequest = onShowManageInfusionsDialog,
                onShowManageEventsRequest = onShowManageEventsDialog,
                onChartPreviewRequest = onChartPreviewRequest,
                onPlayPauseAction = onPlayPauseAction,
                onSoundRequest = onSoundRequest,
                onAlertRequest = onAlertRequest,
                onFinishAcquisitionRequest = onFinishAcquisitionRequest,
                onConfigurationRequest = onShowAcquisitionConfigurationDialog,
                onToggleDarkModeRequest = onToggleDarkMode,
                enterPictureInPictureRequest = enterPipModeRequest
            )
        }
        // In picture-in-picture the compact boxes take 40 percent of the width and report their
        // measured size back into boxesWidth, which resizes the chart padding. For example, a 500
        // dp wide area gives 200 dp of boxes and 188 dp of padding.
        if (isInPiPMode) {
            PiPMonitorAcquisitionBoxesView(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.4f)
                    .align(Alignment.CenterEnd)
                    .onSizeChanged {
                        // Converts the measured pixel width to dp with the current density, on
                        // every size change.
                        boxesWidth = with(density) { it.width.toDp() }
                    },
                ecgBoxState = ecgBoxState,
                ppgBoxState = ppgBoxState,
                hypotensionBoxState = nibpBoxState,
                temperatureBoxState = temperatureBoxState,
                capnoAlert = capnoBoxState,
                emitApneaAlert = emitApneaAlert,
                alertState = alertState,
                showCapno = isCapnoVisible
            )
        } else {
            // The full boxes view uses the fixed width set by the window class effect and also
            // passes on the calibration, measurement and view mode actions.
            MonitorAcquisitionBoxesView(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(boxesWidth)
                    .align(Alignment.CenterEnd),
                ecgBoxState = ecgBoxState,
                ppgBoxState = ppgBoxState,
                hypotensionBoxState = nibpBoxState,
                temperatureBoxState = temperatureBoxState,
                capnoBoxState = capnoBoxState,
                emitApneaAlert = emitApneaAlert,
                alertState = alertState,
                showCapno = isCapnoVisible,
                onCalibratePpgRequest = onCalibratePpgRequest,
                onCalibrateCapnoRequest = onCalibrateCapnoRequest,
                onMeasureButtonClicked = onMeasureButtonClicked,
                onToggleViewMode = onToggleViewMode
            )
        }
    }
}
