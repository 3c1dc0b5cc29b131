/*
 * Shows the live ECG acquisition screen: a KrafiksView draws the waveform charts over a grid, and
 * a dimming layer plus top and bottom control bars sit on top of it. The bars start visible and
 * hide after four seconds. A tap on the chart toggles them. Every pointer event on the chart goes
 * into a one-slot shared flow, and the collector of that flow restarts the hideShadow countdown.
 * While a bar is pressed, canHideState is false, so a countdown that ends then leaves the bars in
 * place. The chart's size and density are reported up through onWaveformViewInfoChanged. Charts
 * and grid are built only once the caller passes viewInfo back.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionTopBarView
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.theme.localIsDarkTheme
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.krafiks.KrafiksView
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.app.StandardEcgGain

/**
 * Stateless apart from local UI state (bar visibility, hide permission, debug toggle, measured
 * size); every acquisition value and action comes in as a parameter or callback.
 */
@Composable
@Suppress("ReusedModifierInstance")
internal fun EcgAcquisitionView(
    modifier: Modifier = Modifier,
    chartData: List<OnlineEcgChartData>,
    chartConfig: ChartSettingsData,
    debugData: AcquisitionDebugData,
    totalTime: String,
    isPlaying: Boolean,
    isSoundOn: Boolean,
    isDarkMode: Boolean,
    recordingState: RecordingState,
    heartRate: String,
    connectionState: DeviceConnectionState,
    batteryInfo: BatteryInfoModel?,
    onToggleDarkMode: () -> Unit,
    ecgLeadOff: EcgLeadOff,
    ecgDataType: EcgDataType,
    selectedLeads: Set<EcgLead>,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    canRecord: Boolean,
    isBeeping: Boolean,
    showFps: Boolean,
    ecgChartVerticalMillimeters: Int,
    viewInfo: SizeAndDensity?,
    isInPiPMode: Boolean,
    onOpenPatientInfoRequest: () -> Unit,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onPlayPauseAction: () -> Unit,
    onSaveBack: () -> Unit,
    onRecordRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onWaveformViewInfoChanged: ((SizeAndDensity) -> Unit)? = {},
    onChangeFilter: (() -> Unit)? = {},
    enterPipModeRequest: () -> Unit,
) {
    // A capacity of one with DROP_OLDEST means tryEmit from the pointer loop never suspends or
    // fails; a newer event just replaces a pending one, which is enough because only the fact that
    // an event happened matters.
    val eventFlow = remember { MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
    // Used below as a LaunchedEffect key, so a density change re-sends SizeAndDensity even when
    // the pixel size stays the same.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Starts true so the controls are visible on first composition until the first countdown ends.
    val isIconsVisibleState = remember { mutableStateOf(true) }
    // Written only by the bars' pointer handlers: false while any pointer on a bar is pressed.
    val canHideState = remember { mutableStateOf(true) }
    // In PiP mode the bars stay hidden whatever isIconsVisibleState holds.
    val isTopBarVisible by remember(isInPiPMode, isIconsVisibleState.value) { derivedStateOf { !isInPiPMode && isIconsVisibleState.value } }

    // The constant key runs this once when the view enters composition, so the bars hide after
    // four seconds even if the user never touches the screen.
    LaunchedEffect("firstHide") { hideShadow(canHide = canHideState, isIconsVisible = isIconsVisibleState) }
    // Each pointer event restarts the auto-hide countdown
    LaunchedEffect("hide") { eventFlow.collectLatest { hideShadow(canHideState, isIconsVisibleState) } }

    // Picks the extreme the background moves toward: black in a dark theme, white in a light one.
    val isDark = localIsDarkTheme.current
    val backColorMax = if (isDark) Color.Black else Color.White
    // backgroundContrast is the lerp fraction: 0 keeps the theme background, 1 gives pure black or
    // white, and 0.5 lands halfway; changes animate.
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            backColorMax,
            chartConfig.backgroundContrast.value,
        ),
    )

    val ecgLabelColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)
    // The contrast value becomes an HSV brightness, inverted in a dark theme. For example, minor =
    // 0.8 gives brightness 0.8 (light gray) in a light theme and 0.2 (dark gray) in a dark one.
    val gridMinorValue by remember(isDark, chartConfig) { derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor } }
    val gridMajorValue by remember(isDark, chartConfig) { derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major } }
    // Zero hue and saturation give a gray whose brightness is the value above, fully opaque; the
    // major value feeds the divider color the same way.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())

    // Zero until the first layout pass, so the effect below reports a zero size once before the
    // real one arrives.
    val viewSizeState = remember { mutableStateOf(IntSize.Zero) }
    // Re-runs on every size or density change and forwards the pair upward; the caller is expected
    // to feed it back as viewInfo.
    LaunchedEffect(viewSizeState.value, density) {
        onWaveformViewInfoChanged?.invoke(SizeAndDensity(viewSizeState.value, density))
    }

    // Flipped by the top bar's debug action.
    val showDebugValuesState = remember { mutableStateOf(false) }

    val traceColor = ecgAnalysisColorsStyle.current.ecgSignal

    // ecgChartVerticalMillimeters and traceColor are read inside and are keys here, so
    // changing only one of them rebuilds the charts.
    val charts by remember(viewInfo, chartData, ecgLabelColor, ecgGain, chartConfig, isInPiPMode, ecgChartVerticalMillimeters, traceColor) {
        derivedStateOf {
            // Without a measured view there is nothing to lay out, so no charts are built; the
            // preview passes null and always takes this branch.
            if (viewInfo == null) {
                return@derivedStateOf emptyList()
            }
            createOnlineMultiLeadEcgCharts(
                viewInfo = viewInfo,
                chartData = chartData,
                components = ecgLabelColor,
                ecgChartVerticalMillimeters = ecgChartVerticalMillimeters,
                ecgGain = StandardEcgGain(ecgGain),
                isInPiPMode = isInPiPMode,
                chartThickness = chartConfig.chartThickness.value,
                traceColor = traceColor,
            )
        }
    }
    // Keyed separately from the charts because the grid does not depend on chart data, gain or PiP
    // mode, so a data change does not rebuild it.
    val grid by remember(viewInfo, chartConfig, gridColor, gridDivColor) {
        derivedStateOf {
            if (viewInfo == null) {
                return@derivedStateOf null
            }
            createGridForAll(
                inactiveColor = gridColor,
                activeColor = gridDivColor,
                viewInfo = viewInfo,
                dpsPerMinute = 180,
                thickness = chartConfig.gridThickness.value,
            )
        }
    }

    // Not remembered: a new state object is built on each recomposition from the latest charts,
    // the background color converted to the renderer's Float4 form, and the grid, which is null
    // until viewInfo exists.
    val chartState = WaveformViewState(
        charts = charts,
        backgroundColor = backgroundColor.toFloat4(),
        grid = grid,
    )

    // One renderer app instance is kept across recompositions and handed to KrafiksView.
    val waveformApp = remember { WaveformApp() }

    // Moves the debug panel below the 100 dp top bar while the bar shows, and back up to 16 dp
    // when it is hidden.
    val paddingAnimated by animateDpAsState(
        targetValue = if (isTopBarVisible) 100.dp else 16.dp,
    )

    Box(modifier) {
        KrafiksView(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap flips visibility either way, so tapping while the bars are hidden
                    // brings them back.
                    detectTapGestures(onTap = { isIconsVisibleState.value = !isIconsVisibleState.value })
                }
                .pointerInput(Unit, Unit) {
                    coroutineScope {
                        awaitPointerEventScope {
                            while (true) {
                                // Only watches events in the Initial pass and does not consume
                                // them, so the tap detector above still receives the same
                                // gestures.
                                awaitPointerEvent(PointerEventPass.Initial)
                                // Each event cancels any running countdown through collectLatest
                                // and starts a fresh four-second wait.
                                eventFlow.tryEmit(Unit)
                            }
                        }
                    }
                }
                .onSizeChanged { viewSizeState.value = it },
            app = waveformApp,
            viewState = chartState,
            showFps = showFps,
            isActive = true,
        )

        // Fades a translucent layer over the chart while the bars are visible, so the bars stand
        // out against the trace.
        AnimatedVisibility(
            visible = isTopBarVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            AnimatedContent(isTopBarVisible) {
                if (it) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.3f)),
                    )
                }
            }
        }
        val horizontalInset = 16.dp
        val verticalInset = 0.dp
        // The bars are added and removed outright, with no fade, and their pointer handlers leave
        // composition with them.
        if (isTopBarVisible) {
            EcgAcquisitionTopBarView(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = horizontalInset, vertical = verticalInset)
                    .height(100.dp)
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        coroutineScope {
                            awaitPointerEventScope {
                                while (true) {
                                    // The Initial pass lets this see presses before the bar's own
                                    // buttons handle them. A release sets canHideState back to
                                    // true.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    // The bars are not hidden while being touched
                                    canHideState.value = event.changes.none { it.pressed }
                                }
                            }
                        }
                    },
                // props
                isIconsVisible = isIconsVisibleState.value,
                recordingState = recordingState,
                totalTime = totalTime,
                heartRate = heartRate,
                isPlaying = isPlaying,
                isSoundOn = isSoundOn,
                isDarkMode = isDarkMode,
                connectionState = connectionState,
                batteryInfo = batteryInfo,
                canRecord = canRecord,
                isBeeping = isBeeping,
                species = species,
                customSpeciesName = customSpeciesName,
                patientName = patientName,
                breed = breed,
                onOpenPatientInfoRequest = onOpenPatientInfoRequest,
                onPlayPauseAction = onPlayPauseAction,
                onSaveBack = onSaveBack,
                onRecordRequest = onRecordRequest,
                onFinishAcquisitionRequest = onFinishAcquisitionRequest,
                onToggleSound = onToggleSound,
                onToggleDarkMode = onToggleDarkMode,
                onToggleDebug = { showDebugValuesState.value = !showDebugValuesState.value },
                onChangeFilter = onChangeFilter,
                onPipRequest = enterPipModeRequest,
            )

            // Shares canHideState with the top bar, so the latest event from either bar decides
            // whether hiding is allowed.
            EcgAcquisitionBottomBarView(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = horizontalInset, vertical = verticalInset)
                    .height(100.dp)
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        coroutineScope {
                            awaitPointerEventScope {
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    // The bars are not hidden while being touched
                                    canHideState.value = event.changes.none { it.pressed }
                                }
                            }
                        }
                    },

                // props
                isIconsVisible = isIconsVisibleState.value,
                ecgLeadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                selectedLeads = selectedLeads,
                onSelectedLeadsChanged = onSelectedLeadsChanged,
                ecgGain = ecgGain,
                ecgSpeed = ecgSpeed,
                onEcgGainSelected = onEcgGainSelected,
                onEcgSpeedSelected = onEcgSpeedSelected,
            )
        }
        // Drawn in the top-right corner whether or not the bars are visible; only its top padding
        // follows them.
        if (showDebugValuesState.value) {
            AcquisitionDebugView(
                debugData = debugData,
                modifier = Modifier
                    .padding(start = 0.dp, top = paddingAnimated, end = 16.dp, bottom = 0.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .align(Alignment.TopEnd)
                    .background(Color.Gray.copy(alpha = 0.3f)),
            )
        }
    }
}

/**
 * Fixed sample values with viewInfo = null, so the preview shows the bars and overlays without any
 * charts or grid being built.
 */
@Preview
@Composable
fun EcgAcquisitionViewPreview() {
    EcgAcquisitionView(
        modifier = Modifier.fillMaxSize(),
        chartData = emptyList(),
        chartConfig = ChartSettingsData.default,
        debugData = AcquisitionDebugData(25, 13100, 501.2f),
        totalTime = "00:00",
        isPlaying = false,
        isSoundOn = false,
        isDarkMode = false,
        recordingState = RecordingState.RECORDING_FORWARD,
        heartRate = "-",
        connectionState = DeviceConnectionState.Disconnected,
        batteryInfo = BatteryInfoModel(20, false, 64, null),
        onToggleDarkMode = {},
        ecgLeadOff = EcgLeadOff(arrayOf()),
        ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
        selectedLeads = setOf(),
        ecgGain = EcgGain.GAIN_10,

        ecgSpeed = EcgSpeed.SPEED_10,

        species = KnownSpecies.UNKNOWN,
        customSpeciesName = "",
        patientName = "Qualquer",
        breed = null,
        canRecord = true,
        isBeeping = true,
        showFps = true,
        ecgChartVerticalMillimeters = 180,
        viewInfo = null,
        isInPiPMode = false,
        onOpenPatientInfoRequest = {},
        onSelectedLeadsChanged = {},
        onEcgGainSelected = {},
        onEcgSpeedSelected = {},
        onPlayPauseAction = {},
        onSaveBack = {},
        onRecordRequest = {},
        onFinishAcquisitionRequest = {},
        onToggleSound = {},
        enterPipModeRequest = {},
    )
}

/**
 * Waits four seconds, then hides the bars only if hiding is allowed at that moment. If the caller
 * is cancelled during the delay, nothing changes. If hiding is blocked when the delay ends, the
 * bars stay up and nothing retries until another countdown starts.
 */
private suspend fun hideShadow(
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
) {
    @Suppress("MagicNumber")
    val delayDuration = 4.toDuration(DurationUnit.SECONDS)

    delay(delayDuration)

    // Read after the delay, not before it, so a press that ends before the four seconds are up
    // still lets the bars hide.
    if (canHide.value) {
        isIconsVisible.value = false
    }
}
