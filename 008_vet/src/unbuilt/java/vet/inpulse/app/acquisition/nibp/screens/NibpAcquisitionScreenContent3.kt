/*
 * Draws the NIBP acquisition screen from State holders that the caller passes in, reading each one
 * during composition and handing the values and view-model callbacks to NibpAcquisitionView. On
 * every composition it sets the floating action button, builds one waveform chart once the view
 * has a nonzero size and wraps it with an animated surface background. It then shows a settings
 * dialog, a close confirmation and a patient info dialog, each only while its MutableState flag is
 * true. The caller shares those three flags: callbacks here set them true, and each dialog's
 * dismiss sets them false. Finishing first brings the root window forward, then ends the record
 * through the acquisition service, then closes this window.
 */
package vet.inpulse.app.acquisition.nibp.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text

import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.views.NibpConfigurationDialog
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.viewModels.NibpPatientInfoState
import vet.inpulse.app.acquisition.nibp.views.NibpAcquisitionView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.localFabState
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4

/**
 * Keeps no state of its own: everything it shows is read from the constructor's State parameters,
 * so the reads inside invoke decide what triggers recomposition.
 */
internal class NibpAcquisitionScreenContent3(
    private val isInPiPMode: Boolean,
    private val viewModel: NibpAcquisitionViewModel,
    private val openPatientInfoDialogState: MutableState<Boolean>,
    private val windowController: WindowController?,
    private val windowManager: WindowManager,
    private val acquisitionService: AcquisitionService,
    private val screen: NibpAcquisitionScreen,
    private val isAutomaticModeState: State<Boolean>,
    private val timeToNextNibpMeasurementState: State<Duration>,
    private val isShowingSettingsDialogState: MutableState<Boolean>,
    private val isPerformingNibpProcedureState: State<Boolean>,
    private val viewInfoState: State<SizeAndDensity?>,
    private val chartConfigState: State<ChartSettingsData>,
    private val currentNibpChartModeState: State<NibpChartMode>,
    private val onlineNibpChartDataState: State<WaveformData.Dynamic?>,
    private val nibpStateState: State<NibpState>,
    private val currentBloodPressureState: State<Float>,
    private val nibpMeasurementsState: State<Map<Uuid, NibpMeasurementChartData>>,
    private val selectedNibpMeasurementIdState: State<Uuid?>,
    private val nibpSystolicResultState: State<BloodPressureResult?>,
    private val nibpMeanResultState: State<BloodPressureResult?>,
    private val nibpDiastolicResultState: State<BloodPressureResult?>,
    private val batteryState: State<BatteryInfoModel>,
    private val connectionStateState: State<DeviceConnectionState>,
    private val speciesState: State<KnownSpecies>,
    private val patientInfoStateState: State<NibpPatientInfoState>,
    private val showFpsState: State<Boolean>,
    private val debugDataState: State<AcquisitionDebugData>,
    private val showCloseConfirmationState: MutableState<Boolean>,
    private val nibpModeState: State<NibpMode>,
) {
    // Declared as an operator so a composable caller can write instance(), the same way this class
    // invokes the FAB content class below.
    @Composable
    operator fun invoke() {
        val colors = acquisitionColorsStyle.current
        val animatedBg = animateColorAsState(MaterialTheme.colorScheme.surface)
        // In automatic mode the FAB uses the ecg color with white content, otherwise background
        // with onBackground; animateColorAsState makes a mode switch fade between them instead of
        // jumping.
        val nextMeasurementFabContainerColor = animateColorAsState(
            if (isAutomaticModeState.value) colors.ecg else MaterialTheme.colorScheme.background
        )
        val nextMeasurementFabContentColor = animateColorAsState(
            if (isAutomaticModeState.value) Color.White else MaterialTheme.colorScheme.onBackground
        )
        // currentOrThrow throws when no FAB state has been provided. The State objects themselves
        // are passed, not their values, so the FAB reads the animated colors and flags on its own.
        localFabState.currentOrThrow.setFab {
            NibpAcquisitionScreenContent3Fab(
                isInPiPMode,
                viewModel,
                isAutomaticModeState,
                timeToNextNibpMeasurementState,
                nextMeasurementFabContainerColor,
                nextMeasurementFabContentColor,
                isShowingSettingsDialogState,
                isPerformingNibpProcedureState,
            )()
        }

        // Content string (must be captured in composable context)
        val stringNibp = stringResource(Res.string.nibp_text)

        // Build chart reactively using derivedStateOf
        val onlineNibpChartState =
            remember(
                viewInfoState.value,
                chartConfigState.value,
                currentNibpChartModeState.value,
                isPerformingNibpProcedureState.value,
                onlineNibpChartDataState.value,
                colors,
                stringNibp,
                isInPiPMode
            ) {
                // Every value read in this block is also a remember key. Any change therefore
                // throws away this derived state and builds a new one. colors, stringNibp and
                // isInPiPMode are keys because the closure captures them.
                derivedStateOf<List<KrafiksChart>> {
                    // A null size also gives an empty list, so NibpAcquisitionView gets no chart
                    // until the view has been measured.
                    val sd = viewInfoState.value ?: return@derivedStateOf emptyList()

                    // No chart until the view has a size
                    if (sd.widthPx <= 0 || sd.heightPx <= 0) return@derivedStateOf emptyList()

                    // Exactly one chart is built, with analyzeResults fixed to true. The stroke
                    // callbacks are view-model method references, so stroke edits made on the
                    // chart go to the view model.
                    listOf(
                        createNibpSelectedChartView(
                            modifier = Modifier.fillMaxSize(),
                            mode = currentNibpChartModeState.value,
                            config = chartConfigState.value,
                            onlineChartData = onlineNibpChartDataState.value,
                            performingMeasurement = isPerformingNibpProcedureState.value,
                            baseColor = colors.nibp,
                            content = stringNibp,
                            analyzeResults = true,
                            isInPiPMode = isInPiPMode,
                            addSroke = viewModel::addStroke,
                            removeSroke = viewModel::removeStroke,
                            changeStrokesColor = viewModel::changeStrokesColor,
                            changeStrokesColorForTimeRange = viewModel::changeStrokesColorForTimeRange,
                        ).apply {
                            // Called with index 0, the measured size sd and 1, so this single
                            // chart's position and size come from that shared helper.
                            configurePositionAndSizeAccordingToIndex(0, sd, 1)
                        }
                    )
                }
            }

        // The animated background value is a key, so each step of the surface color animation
        // produces a new WaveformViewState. toFloat4 converts the Compose Color into the form the
        // background field takes.
        val chartState = remember(onlineNibpChartState.value, animatedBg.value) {
            derivedStateOf {
                WaveformViewState(waveform = onlineNibpChartState.value, background = animatedBg.value.toFloat4())
            }
        }

        // The blood pressure float is rounded to the nearest whole number before it becomes text:
        // 87.4 gives "87" and 87.6 gives "88". roundToInt throws on NaN. Species and breed may be
        // null, so their names are read null-safely. Back navigation only raises the
        // close-confirmation flag. Entering PiP does nothing when windowController is null.
        NibpAcquisitionView(
            modifier = Modifier.fillMaxSize(),
            onlineChartState = chartState.value,
            nibpState = nibpStateState.value,
            bloodPressure = currentBloodPressureState.value.roundToInt().toString(),
            nibpMeasurements = nibpMeasurementsState.value,
            nibpSystolicResult = nibpSystolicResultState.value,
            nibpMeanResult = nibpMeanResultState.value,
            nibpDiastolicResult = nibpDiastolicResultState.value,
            selectedNibpMeasurementId = selectedNibpMeasurementIdState.value,
            battery = batteryState.value,
            connectionState = connectionStateState.value,
            isAutomaticMode = isAutomaticModeState.value,
            timeToNextNibpMeasurement = timeToNextNibpMeasurementState.value,
            species = speciesState.value,
            speciesString = patientInfoStateState.value.patient.species?.name,
            patientName = patientInfoStateState.value.patient.name,
            breedName = patientInfoStateState.value.patient.breed?.name,
            showFps = showFpsState.value,
            debugData = debugDataState.value,
            isPipMode = isInPiPMode,
            onNavigateToPatientInfo = { openPatientInfoDialogState.value = true },
            onSelectedNibpChanged = viewModel::setSelectedNibpMeasurement,
            onSmoothingWindowSizeChange = viewModel::setDataSmoothingWindowSize,
            onNavigateBack = { showCloseConfirmationState.value = true },
            onDeleteNibpClicked = viewModel::deleteNibpMeasurements,
            onEnterPipMode = {
                windowController?.setPipMode(true)
            },
        )

        // Shown while the settings flag is true. A mode chosen in the dialog goes straight to
        // viewModel.setNibpMode, and dismissing only clears the flag.
        if (isShowingSettingsDialogState.value) {
            NibpConfigurationDialog(
                mode = nibpModeState.value,
                onSettingsChanged = viewModel::setNibpMode,
                onDismiss = { isShowingSettingsDialogState.value = false }
            )
        }

        // Dismissing only clears the flag. Finishing runs in a fixed order: bring the first window
        // whose screen is a RootScreen to the front, finish the acquisition for screen.recordRef,
        // then close this window. The close is skipped when windowController is null.
        if (showCloseConfirmationState.value) {
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmationState.value = false },
                onFinishAcquisition = {
                    windowManager.windows.value.firstOrNull { it.screen is RootScreen }?.let {
                        // When no RootScreen window exists, let is skipped and finishing still
                        // goes on.
                        windowManager.bringToFront(it.id)
                    }
                    acquisitionService.finishAcquisition(screen.recordRef)
                    windowController?.close()
                }
            )
        }

        // Opened by onNavigateToPatientInfo in the main view. Every field is read from the current
        // patientInfoStateState value on each composition, and dismissing clears the flag.
        if (openPatientInfoDialogState.value) {
            AcquisitionPatientInfoDialogView(
                weight = patientInfoStateState.value.patient.weight,
                age = patientInfoStateState.value.patient.age,
                patientName = patientInfoStateState.value.patient.name,
                ownerName = patientInfoStateState.value.patient.ownerName,
                establishmentName = patientInfoStateState.value.establishmentName,
                examDateTime = patientInfoStateState.value.examDateTime,
                responsibleVetName = patientInfoStateState.value.responsibleVetName,
                species = patientInfoStateState.value.patient.species,
                breed = patientInfoStateState.value.patient.breed,
                onDismiss = { openPatientInfoDialogState.value = false },
            )
        }
    }
}
