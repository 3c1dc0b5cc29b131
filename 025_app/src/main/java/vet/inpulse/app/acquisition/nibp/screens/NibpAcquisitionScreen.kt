/*
 * Shows the live non-invasive blood pressure (NIBP) acquisition for one record. It gets an NIBP
 * view model for the record from Koin and the record's shared acquisition view model from the
 * acquisition service, then collects their flows as Compose state. From that state it works out
 * the chart mode, the automatic/manual flag and the dark theme, and it builds a one-chart list for
 * the waveform view. That list stays empty until the view reports a positive size through the
 * resize callback. It also installs the top bar and the floating buttons, and it shows the
 * settings, close-confirmation and patient-info dialogs from local flags.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.krafiks.WaveformViewState
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.acquisition.monitor.views.NibpConfigurationDialog
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.views.NibpAcquisitionView
import vet.inpulse.app.acquisition.nibp.views.components.RequestMeasurementFab
import vet.inpulse.app.acquisition.nibp.views.components.TimeToNextMeasurementFab
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.utils.rememberIsInPipMode
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.krafiks.toFloat4
import kotlin.math.roundToInt

/**
 * A Voyager screen for a single record. The record reference is the only input, and it is used to
 * get both view models and to finish the acquisition.
 */
class NibpAcquisitionScreen(
    val recordRef: RecordRef,
) : Screen {
    @Composable
    override fun Content() {
        // The record reference goes to the view model's Koin definition as a parameter, so the
        // view model is built for this specific record.
        val viewModel = koinInject<NibpAcquisitionViewModel> { parametersOf(recordRef) }

        val acquisitionService: AcquisitionService = koinInject()
        // Device-level state (connection, battery, species, view size) lives in the shared
        // acquisition view model of this record.
        val acquisitionVm = remember(recordRef) { acquisitionService.getAcquisitionViewModel(recordRef) }
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current

        // Each collected flow recomposes the screen when it emits. The NIBP values come from the
        // NIBP view model, while connection, battery, species, simulation and view size come from
        // the shared acquisition view model.
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()
        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()
        val timeToNextNibpMeasurement by viewModel.timeToNextNibpMeasurement.collectAsState()
        val nibpState by viewModel.nibpState.collectAsState()
        val nibpMeasurements by viewModel.nibpMeasurements.collectAsState()
        val nibpLostSamples by viewModel.nibpLostSamples.collectAsState()
        val nibpSystolicResult by viewModel.systolicResult.collectAsState()
        val nibpMeanResult by viewModel.meanResult.collectAsState()
        val nibpDiastolicResult by viewModel.diastolicResult.collectAsState()
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure.collectAsState()
        val currentBloodPressure by viewModel.currentBloodPressure.collectAsState()
        val nibpMode by viewModel.nibpMode.collectAsState()
        val connectionState by acquisitionVm.connectionState.collectAsState()
        val battery by acquisitionVm.battery.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by acquisitionVm.species.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        val viewInfo by acquisitionVm.krafiksWaveformViewInfo.collectAsState()

        val nibpThemeMode by viewModel.nibpAcquisitionThemeMode.collectAsState()
        val patientInfoState by viewModel.nibpPatientInfoState.collectAsState()
        val isSimulation by acquisitionVm.isSimulation.collectAsState()

        // This is null unless the chart is in Review mode. In that case it is the reviewed
        // measurement's resultId. For example, Online gives null, and Review of a measurement with
        // resultId 7 gives 7.
        val selectedNibpMeasurementId by remember(currentNibpChartMode) {
            derivedStateOf {
                (currentNibpChartMode as? NibpChartMode.Review)?.measurement?.resultId
            }
        }

        val showFps by remember(chartConfig) {
            derivedStateOf { chartConfig.showFps }
        }
        // Every mode except Manual counts as automatic. This flag drives the timer button's
        // colours and is also passed to the main view.
        val isAutomaticMode by remember(nibpMode) {
            derivedStateOf { nibpMode !is NibpMode.Manual }
        }
        val systemIsDarkTheme = isSystemInDarkTheme()
        // Keyed on both the stored preference and the system setting, so a SYSTEM preference
        // follows live changes to the system theme. LIGHT and DARK ignore the system setting.
        val darkMode by remember(nibpThemeMode, systemIsDarkTheme) {
            derivedStateOf {
                when (nibpThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        val isInPiPMode = rememberIsInPipMode()

        // These two flags use plain remember, so they reset to false if the composition is
        // recreated. The patient dialog flag uses rememberSaveable, so it survives saved-state
        // restoration.
        var isShowingSettingsDialog by remember { mutableStateOf(false) }
        var showCloseConfirmation by remember { mutableStateOf(false) }

        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }

        // Keyed on the view model, so it runs once for each view-model instance, not on every
        // recomposition.
        LaunchedEffect(viewModel) {
            viewModel.keepAlwaysRecording()
        }

        // This effect only ever enters picture-in-picture and never leaves it. It runs again when
        // the connection state changes, which repeats the request while PiP is active. It does
        // nothing when there is no window controller.
        LaunchedEffect(connectionState, isInPiPMode) {
            if (isInPiPMode) {
                windowController?.setPipMode(true)
            }
        }

        // Runs on every recomposition with an empty title. currentOrThrow fails if no top-bar
        // state is provided above this screen.
        LocalTopBarState.currentOrThrow.properties("", true)

        // Everything below reads MaterialTheme and acquisitionColorsStyle inside AppTheme, so the
        // colours follow the resolved darkMode value.
        AppTheme(darkMode) {
            val acquisitionColors = acquisitionColorsStyle.current
            // Animates the chart background when the theme toggles instead of switching it
            // abruptly.
            val backgroundColor by animateColorAsState(MaterialTheme.colorScheme.surface)
            // In automatic mode the timer button uses the ECG accent with white content. In manual
            // mode it blends in with the background and onBackground colours.
            val nextMeasurementFabContainerColor by animateColorAsState(
                if (isAutomaticMode) {
                    acquisitionColors.ecg
                } else {
                    MaterialTheme.colorScheme.background
                },
            )
            val nextMeasurementFabContentColor by animateColorAsState(
                if (isAutomaticMode) {
                    Color.White
                } else {
                    MaterialTheme.colorScheme.onBackground
                },
            )

            // The FAB content is replaced on every recomposition. This keeps its captured state,
            // such as the countdown and the procedure flag, up to date.
            LocalFabState.currentOrThrow.setFab {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping the countdown opens the NIBP mode settings dialog instead of
                    // starting a measurement.
                    TimeToNextMeasurementFab(
                        isAutomaticMode = isAutomaticMode,
                        timeToNextNibpMeasurement = timeToNextNibpMeasurement,
                        nextMeasurementFabContainerColor = nextMeasurementFabContainerColor,
                        nextMeasurementFabContentColor = nextMeasurementFabContentColor,
                        onClick = { isShowingSettingsDialog = true },
                    )

                    // The measure/cancel button is hidden in picture-in-picture, which leaves only
                    // the countdown visible.
                    if (!isInPiPMode) {
                        RequestMeasurementFab(
                            isPerformingNibpProcedure = isPerformingNibpProcedure,
                            requestNibpProcedure = viewModel::requestNibpProcedure,
                            cancelNibpProcedure = viewModel::cancelNibpProcedure,
                        )
                    }
                }
            }

            // The label is read here because stringResource is composable and cannot be called
            // inside derivedStateOf. That is also why it appears in the key list below.
            val nibpLabel = stringResource(Res.string.nibp_text)
            // The chart list is rebuilt whenever any keyed input changes, including view size,
            // chart mode, colours and PiP state.
            val onlineNibpChart by remember(
                viewInfo,
                chartConfig,
                currentNibpChartMode,
                isPerformingNibpProcedure,
                onlineNibpChartData,
                acquisitionColors,
                nibpLabel,
                isInPiPMode,
            ) {
                derivedStateOf {
                    // Until the view has reported a size, no chart is produced. For example, a 0 ×
                    // 600 view yields an empty list and therefore an empty waveform.
                    val currentViewInfo = viewInfo ?: return@derivedStateOf emptyList()
                    if (currentViewInfo.widthPx <= 0 || currentViewInfo.heightPx <= 0) return@derivedStateOf emptyList()

                    listOf(
                        createNibpSelectedChartView(
                            modifier = Modifier.fillMaxSize(),
                            chartMode = currentNibpChartMode ?: NibpChartMode.Online,
                            chartConfig = chartConfig,
                            onlineData = onlineNibpChartData,
                            isPerformingNibpProcedure = isPerformingNibpProcedure,
                            nibpLabel = nibpLabel,
                            nibpColor = acquisitionColors.nibp,
                            isFavoriteEnabled = true,
                            isInPiPMode = isInPiPMode,
                            onDeleteMeasurement = viewModel::deleteNibpMeasurement,
                            onFavoriteMeasurement = { viewModel.setFavoriteNibpResult(it) },
                            onOpenOnlineChartRequest = viewModel::changeCurrentChartToOnline,
                            onOpenHistoryChartRequest = viewModel::changeCurrentChartToHistory,
                        ).apply {
                            // With index 0 and a single lane, the chart takes the full width and
                            // height of the reported view.
                            configurePositionAndSizeAccordingToIndex(
                                index = 0,
                                sizeAndDensity = currentViewInfo,
                                lanesNumber = 1,
                            )
                        },
                    )
                }
            }
            // Wraps the chart list with the animated background, converted to the Float4 form that
            // WaveformViewState takes.
            val chartState by remember(
                onlineNibpChart,
                backgroundColor,
            ) {
                derivedStateOf {
                    WaveformViewState(
                        charts = onlineNibpChart,
                        backgroundColor = backgroundColor.toFloat4(),
                    )
                }
            }

            // The live pressure is rounded to a whole number before display, so 92.6 shows as
            // "93". A null species falls back to UNKNOWN, and null debug data falls back to the
            // empty instance. The resize callback writes the view size back to the shared view
            // model, and that size is what allows the chart list above to become non-empty.
            NibpAcquisitionView(
                modifier = Modifier.fillMaxSize(),
                krafiksViewState = chartState,
                nibpState = nibpState,
                currentBloodPressure = currentBloodPressure.roundToInt().toString(),
                nibpMeasurements = nibpMeasurements,
                systolicResult = nibpSystolicResult,
                meanResult = nibpMeanResult,
                diastolicResult = nibpDiastolicResult,
                selectedMeasurementId = selectedNibpMeasurementId,
                batteryInfo = battery,
                connectionState = connectionState,
                isAutomaticMode = isAutomaticMode,
                timeToNextNibpMeasurement = timeToNextNibpMeasurement,
                species = species ?: KnownSpecies.UNKNOWN,
                customSpeciesName = patientInfoState.patient.species?.name,
                patientName = patientInfoState.patient.name,
                breed = patientInfoState.patient.breed?.name,
                showFps = showFps,
                debugData = debugData ?: AcquisitionDebugData.empty,
                isInPiPMode = isInPiPMode,
                onOpenPatientInfoRequest = { openPatientInfoDialog = true },
                onKrafiksViewResized = acquisitionVm::updateKrafiksWaveformViewInfo,
                onSelectMeasurement = viewModel::changeCurrentChartToReview,
                onFinishAcquisitionRequest = { showCloseConfirmation = true },
                onToggleDarkMode = viewModel::toggleNibpAcquisitionThemeMode,
                enterPipModeRequest = {
                    windowController?.setPipMode(true)
                },
            )

            // Saving calls changeNibpMode, which updates the nibpMode flow collected above. That
            // update in turn refreshes the automatic flag and the button colours.
            if (isShowingSettingsDialog) {
                NibpConfigurationDialog(
                    mode = nibpMode,
                    onSaveChanges = viewModel::changeNibpMode,
                    onDismissRequest = { isShowingSettingsDialog = false },
                )
            }

            // On confirm, any window showing RootScreen is brought to the front first. The
            // acquisition is then finished, and this window closes last. If no root window exists,
            // the remaining two steps still run.
            if (showCloseConfirmation) {
                FinishAndCloseAcquisitionDialog(
                    onDismissRequest = { showCloseConfirmation = false },
                    onFinishAcquisitionRequest = {
                        val existingRoot = windowManager.windows.value.find { it.screen is RootScreen }
                        if (existingRoot != null) {
                            windowManager.bringToFront(existingRoot.id)
                        }

                        acquisitionService.finishAcquisition(recordRef)
                        windowController?.close()
                    },
                )
            }

            // All the dialog fields come from a single patient-info state snapshot. The dialog's
            // only action is dismissal, which clears the saveable flag.
            if (openPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    patientWeight = patientInfoState.patient.weight,
                    patientAge = patientInfoState.patient.age,
                    patientName = patientInfoState.patient.name,
                    patientOwnerName = patientInfoState.patient.ownerName,
                    establishmentName = patientInfoState.establishmentName,
                    examDateTime = patientInfoState.examDateTime,
                    responsibleVetName = patientInfoState.responsibleVetName,
                    species = patientInfoState.patient.species,
                    breed = patientInfoState.patient.breed,
                    onDismissRequest = { openPatientInfoDialog = false },
                )
            }
        }
    }
}
