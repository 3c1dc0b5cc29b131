/*
 * Renders the live ECG acquisition screen: a waveform surface drawn by the krafiks renderer, with
 * lead charts and a grid, under a translucent scrim, top and bottom control bars, an optional
 * debug panel and a simulation watermark. Chart and grid objects are built only once a non-null
 * viewInfo is supplied, and the surface's measured size and density are reported out through
 * onWaveformViewInfoChanged. Bar visibility is local state. Taps toggle it. Each pointer event
 * goes into a shared flow whose collector restarts a four-second hideShadow countdown, and
 * hovering a bar clears canHide so that countdown ends without hiding anything. Background, grid
 * and label colors come from the chart settings and theme and are animated.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.github.ajalt.colormath.model.HSV

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

import kotlin.time.Duration.Companion.seconds

import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionTopBarView
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.acquisition.shared.views.SimulationWatermarkView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.KrafiksViewWithCompose
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Acquisition data comes in as parameters and user actions go out through callbacks. The only
 * state kept here is UI-local: bar visibility, the hover flag, the debug toggle and the measured
 * view size.
 */
@Composable
fun EcgAcquisitionView(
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

    isSimulation: Boolean,

    keepBarsAlwaysVisible: Boolean,

    onToggleDarkMode: () -> Unit,
    onOpenPatientInfoRequest: () -> Unit,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,

    onPlayPauseAction: () -> Unit,
    onSaveBack: () -> Unit,
    onRecordRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onWaveformViewInfoChanged: ((SizeAndDensity) -> Unit)? = { },
    onChangeFilter: (() -> Unit)? = { },

    enterPipModeRequest: () -> Unit,
) {
    // With replay = 1 and DROP_OLDEST, tryEmit never fails and the buffer holds only the newest
    // event. When the collector below restarts after keepBarsAlwaysVisible changes, it receives
    // the replayed event at once and starts a countdown.
    val eventMemory = remember {
        MutableSharedFlow<Unit>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    }
    val density = LocalDensity.current
    // Whether the user wants the bars shown. A tap toggles it, hideShadow clears it, and pinning
    // forces it true.
    val isIconsVisible = remember { mutableStateOf(true) }
    // Set false while the pointer is over a bar. hideShadow reads it only after its delay, so
    // hovering at the moment the four seconds end keeps the bars up.
    val canHide = remember { mutableStateOf(true) }

    // Runs at first composition and whenever the pin flag flips. When pinned it forces the bars
    // visible. Otherwise it starts one countdown, so the bars hide even if the screen is never
    // touched.
    LaunchedEffect(keepBarsAlwaysVisible) {
        if (keepBarsAlwaysVisible) {
            isIconsVisible.value = true
        } else {
            // Hide after created view:
            hideShadow(
                keepBarsAlwaysVisible = keepBarsAlwaysVisible,
                canHide = canHide,
                isIconsVisible = isIconsVisible
            )
        }
    }

    // Every pointer event restarts the auto-hide countdown
    LaunchedEffect(keepBarsAlwaysVisible) {
        // collectLatest cancels a countdown still in its delay when a new event arrives, so this
        // collector hides the bars four seconds after the last event. For example, events at 0 s
        // and 3 s hide them at 7 s.
        eventMemory.collectLatest {
            hideShadow(
                keepBarsAlwaysVisible = keepBarsAlwaysVisible,
                canHide = canHide,
                isIconsVisible = isIconsVisible
            )
        }
    }

    // Picture-in-picture suppresses the bars whatever the user chose. Both inputs are keys, so the
    // derived value is recreated whenever either changes.
    val isTopBarVisible = remember(isInPiPMode, isIconsVisible.value) {
        derivedStateOf {
            !isInPiPMode && isIconsVisible.value
        }
    }

    val isDark = LocalIsDarkTheme.current
    // The extreme background the contrast setting blends toward: black in dark theme, white in
    // light theme.
    val backColorMax = if (isDark) {
        Color.Black
    } else {
        Color.White
    }
    // A fraction of 0 keeps the theme background and 1 reaches backColorMax. For example, 0.5
    // lands halfway between them.
    val backgroundColor = animateColorAsState(
        targetValue = lerp(
            start = MaterialTheme.colorScheme.background,
            stop = backColorMax,
            fraction = chartConfig.backgroundContrast.value,
        )
    )
    val ecgLabelColor = animateColorAsState(MaterialTheme.colorScheme.onSurface)
    // The light theme uses the minor contrast directly as HSV brightness, and the dark theme
    // inverts it. For example, 0.8 gives v = 0.8 in light and 0.2 in dark.
    val gridMinorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            if (isDark) {
                1f - chartConfig.gridContrast.minor
            } else {
                chartConfig.gridContrast.minor
            }
        }
    }
    // Same inversion as the minor value, applied to the major grid divisions.
    val gridMajorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            if (isDark) {
                1f - chartConfig.gridContrast.major
            } else {
                chartConfig.gridContrast.major
            }
        }
    }
    // Zero saturation makes a pure gray whose lightness is set only by v, so the hue of 0 has no
    // effect.
    val gridColor = animateColorAsState(
        targetValue = HSV(
            h = 0f,
            s = 0f,
            v = gridMinorValue.value,
            alpha = 1f,
        ).toColor()
    )
    val gridDivColor = animateColorAsState(
        targetValue = HSV(
            h = 0f,
            s = 0f,
            v = gridMajorValue.value,
            alpha = 1f,
        ).toColor()
    )

    // Starts as IntSize.Zero, so the effect below fires once with 0 x 0 before onSizeChanged
    // delivers a real size.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    // Re-reports whenever the measured size or the density changes. A null callback skips the
    // report.
    LaunchedEffect(viewSize.value, density) {
        onWaveformViewInfoChanged?.invoke(SizeAndDensity(viewSize.value.width, viewSize.value.height, density))
    }

    // Flipped by a long click in the top bar.
    val showDebugValues = remember { mutableStateOf(false) }

    val traceColor = ecgAnalysisColorsStyle.current.ecgSignal

    // ecgChartVerticalMillimeters and traceColor are read and are keys, so changing only one of
    // them rebuilds the charts.
    val charts = remember(
        viewInfo,
        chartData,
        ecgLabelColor.value,
        ecgGain,
        chartConfig,
        isInPiPMode,
        ecgChartVerticalMillimeters,
        traceColor,
    ) {
        // Yields an empty list until viewInfo is known. Because the animated label color is a key,
        // a theme change rebuilds the charts on every frame of the color animation.
        derivedStateOf {
            if (viewInfo == null) {
                listOf()
            } else {
                val staticGain = StandardEcgGain(ecgGain)
                val traceThickness = chartConfig.chartThickness.value
                createOnlineMultiLeadEcgCharts(
                    viewInfo = viewInfo,
                    selectedEcgChartData = chartData,
                    ecgLabelColor = ecgLabelColor.value,
                    ecgChartVerticalMillimeters = ecgChartVerticalMillimeters,
                    ecgGain = staticGain,
                    isInPiPMode = isInPiPMode,
                    chartThickness = traceThickness,
                    traceColor = traceColor,
                )
            }
        }
    }

    // Null until viewInfo is known. The animated grid colors are keys, so the grid is recreated on
    // each frame of their animation as well.
    val grid = remember(
        viewInfo,
        chartConfig,
        gridColor.value,
        gridDivColor.value,
    ) {
        derivedStateOf {
            if (viewInfo == null) {
                null
            } else {
                createGridForAll(
                    gridColor.value,
                    gridDivColor.value,
                    viewInfo,
                    180,
                    chartConfig.gridThickness.value,
                )
            }
        }
    }

    // Built fresh on every recomposition. Reading the .value of each state here makes this
    // composable recompose when any of them changes.
    val chartState = WaveformViewState(
        charts = charts.value,
        backgroundColor = backgroundColor.value.toFloat4(),
        grid = grid.value,
    )
    // Remembered without keys so the same renderer instance survives recompositions for the
    // screen's lifetime.
    val ksWaveformApp = remember { WaveformApp() }

    // Pushes the debug panel below the 100 dp top bar while the bar is shown, and up to 16 dp when
    // it is hidden.
    val paddingAnimated = animateDpAsState(if (isTopBarVisible.value) 100.dp else 16.dp)

    Box(
        modifier = modifier,
    ) {
        // The first pointerInput is keyed on the pin flag so its tap handler sees the current
        // value. The second only observes events. The last modifier feeds the measured size into
        // viewSize.
        KrafiksViewWithCompose(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(keepBarsAlwaysVisible) {
                    // Taps toggle the bars only when they are not pinned. While pinned they stay
                    // visible.
                    detectTapGestures(
                        onTap = {
                            if (!keepBarsAlwaysVisible) {
                                isIconsVisible.value = !isIconsVisible.value
                            }
                        }
                    )
                }
                .pointerInput(Unit, Unit) {
                    // Reads every pointer event (press, move, release, hover) without consuming
                    // it, so the tap detector still receives them. Each event only signals
                    // eventMemory. The endless loop stops when the pointer-input coroutine is
                    // cancelled.
                    coroutineScope {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent()
                                eventMemory.tryEmit(Unit)
                            }
                        }
                    }
                }
                .onSizeChanged { viewSize.value = it },
            ksWaveformApp,
            chartState,
            showFps,
            true,
        )
        // Translucent background-colored scrim at 0.6 alpha that fades in over the waveform while
        // the bars are shown, keeping them readable.
        AnimatedVisibility(
            visible = isTopBarVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            AnimatedContent(
                targetState = isTopBarVisible.value,
                content = {
                    Box(
                        modifier = Modifier.fillMaxSize(1F)
                            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.6f)),
                    )
                }
            )
        }
        // Bars stay visible while the pointer hovers over them
        val barHoverModifier = if (isTopBarVisible.value) {
            // Attached only while the bars are visible. Each bar gets its own pointer node from
            // this modifier. Enter and Exit update canHide, and every other event type is ignored.
            Modifier.pointerInput(Unit) {
                coroutineScope {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                PointerEventType.Enter -> canHide.value = false
                                PointerEventType.Exit -> canHide.value = true
                            }
                        }
                    }
                }
            }
        } else {
            Modifier
        }

        // In picture-in-picture neither bar is composed. Only the waveform, the debug panel and
        // the watermark remain.
        if (!isInPiPMode) {
            // The long-click callback toggles the debug panel, and a null onChangeFilter is
            // replaced with a no-op.
            EcgAcquisitionTopBarView(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp)
                    .height(100.dp)
                    .fillMaxWidth()
                    .then(barHoverModifier),
                isIconsVisible = isTopBarVisible.value,
                recordingState = recordingState,
                acquisitionTotalTime = totalTime,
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
                onPlayPauseRequest = onPlayPauseAction,
                onSaveBackRequest = onSaveBack,
                onRecordRequest = onRecordRequest,
                onFinishRequest = onFinishAcquisitionRequest,
                onToggleSound = onToggleSound,
                onToggleDarkMode = onToggleDarkMode,
                onShowDebugValuesLongClick = { showDebugValues.value = !showDebugValues.value },
                onChangeFilter = onChangeFilter ?: {},
                enterPipModeRequest = enterPipModeRequest,
            )

            // Bottom Controls
            EcgAcquisitionBottomBarView(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp)
                    .height(100.dp)
                    .fillMaxWidth()
                    .then(barHoverModifier),
                isIconsVisible = isTopBarVisible.value,
                ecgLeadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                visibleLeads = selectedLeads,
                onSelectedLeadsChanged = onSelectedLeadsChanged,
                ecgGain = ecgGain,
                ecgSpeed = ecgSpeed,
                onEcgGainSelected = onEcgGainSelected,
                onEcgSpeedSelected = onEcgSpeedSelected,
            )
        }
        // Shown in the top-right corner, offset by the animated padding so it clears the top bar
        // while that bar is visible.
        if (showDebugValues.value) {
            AcquisitionDebugView(
                modifier = Modifier
                    .padding(top = paddingAnimated.value, end = 16.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .align(Alignment.TopEnd)
                    .background(Color.Gray.copy(alpha = 0.3f)),
                debugData = debugData,
            )
        }
        // Composed last in the Box, so it is drawn over the waveform, the bars and the debug
        // panel.
        if (isSimulation) {
            SimulationWatermarkView(
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Returns at once when the bars are pinned. Otherwise it suspends for four seconds and then hides
 * the bars only if no bar is hovered. The delay is cancellable, so a restarted collector or effect
 * aborts it before it hides anything. It never makes the bars visible.
 */
private suspend fun hideShadow(
    keepBarsAlwaysVisible: Boolean,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
) {
    if (keepBarsAlwaysVisible) return
    delay(4.seconds)
    if (canHide.value) {
        isIconsVisible.value = false
    }
}

/**
 * Design-time preview with fixed sample values. viewInfo is null, so no charts or grid are built
 * and only the background, the bars and the watermark appear.
 */
@Preview
@Composable
fun EcgAcquisitionViewPreview() {
    EcgAcquisitionView(
        modifier = Modifier.fillMaxSize(),
        chartData = listOf(),
        chartConfig = ChartSettingsData.default,
        debugData = AcquisitionDebugData(
            uploadRate = 25L,
            downloadRate = 13100L,
            samplingRate = 501.2f,
        ),
        totalTime = "00:00",
        isPlaying = false,
        isSoundOn = false,
        isDarkMode = false,
        recordingState = RecordingState.RECORDING_FORWARD,
        heartRate = "-",
        connectionState = DeviceConnectionState.Disconnected,
        batteryInfo = BatteryInfoModel(
            charge = 20,
            isCharging = false,
            durationInMinutes = 64,
            tempKelvinTimes10 = null,
        ),
        ecgLeadOff = EcgLeadOff.ALL_ON,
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

        isSimulation = true,

        keepBarsAlwaysVisible = false,

        onToggleDarkMode = {},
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
