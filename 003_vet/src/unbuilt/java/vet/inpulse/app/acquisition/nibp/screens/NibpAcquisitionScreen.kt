/*
 * Drives a live NIBP acquisition screen for one record. It collects the view model's state flows
 * into Compose state and picks light or dark theme. It builds a single waveform chart sized to the
 * measured view and hands all values and callbacks to NibpAcquisitionView. It also fills the
 * shared FAB slot with a next-measurement timer button and a button that starts or cancels a
 * procedure. Three local flags open the settings, close-confirmation and patient-info dialogs, and
 * confirming close finishes the acquisition before closing the window.
 */
package vet.inpulse.app.acquisition.nibp.screens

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.LocalWindowController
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
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.utils.rememberIsInPipMode
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4

/**
 * Holds only the record reference. recordRef is passed to Koin as the view model's parameter and
 * to finishAcquisition when the user confirms closing.
 */
class NibpAcquisitionScreen(
    val recordRef: RecordRef,
) : Screen {
    @Composable
    override fun Content() {
        // parametersOf hands recordRef to the Koin definition, and that definition decides whether
        // a new or shared view model instance comes back.
        val viewModel: NibpAcquisitionViewModel = koinInject { parametersOf(recordRef) }

        val acquisitionService: AcquisitionService = koinInject()

        // The controller is nullable, so the PiP request and the final close are skipped when no
        // controller is provided.
        val windowController = LocalWindowController.current

        val windowManager = LocalWindowManager.current

        // collectAsState without an initial value means these are StateFlows. Each subscription
        // lasts while Content is composed, and each new value recomposes the readers.
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()

        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()

        val timeToNextNibpMeasurement by viewModel.timeToNextNibpMeasurement.collectAsState()

        val nibpState by viewModel.nibpState.collectAsState()

        val nibpMeasurements by viewModel.nibpMeasurements.collectAsState()

        val nibpSystolicResult by viewModel.systolicResult.collectAsState()

        val nibpMeanResult by viewModel.meanResult.collectAsState()

        val nibpDiastolicResult by viewModel.diastolicResult.collectAsState()

        val nibpProcedureRequestingStrategy by viewModel.isPerformingNibpProcedure.collectAsState()

        val bloodPressure by viewModel.currentBloodPressure.collectAsState()

        val nibpRequestingStrategy by viewModel.nibpMode.collectAsState()

        val connectionState by viewModel.connectionState.collectAsState()

        val battery by viewModel.battery.collectAsState()

        val chartConfig by viewModel.chartConfig.collectAsState()

        val species by viewModel.species.collectAsState()

        val debugData by viewModel.debugData.collectAsState()

        val viewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()

        val nibpAcquisitionThemeMode by viewModel.nibpAcquisitionThemeMode.collectAsState()

        val nibpPatientInfoState by viewModel.nibpPatientInfoState.collectAsState()

        // Yields a result id only when the chart mode is Review and its measurement carries a
        // resultId. Every other mode gives null, so no result is marked as selected.
        val selectedNibpMeasurementId by remember(currentNibpChartMode) {
            derivedStateOf {
                (currentNibpChartMode as? NibpChartMode.Review)
                    ?.measurement
                    ?.resultId
            }
        }

        val showFps by remember(chartConfig) {
            derivedStateOf { chartConfig.showFps }
        }

        // Every NibpMode other than Manual counts as automatic, so it turns the timer FAB to the
        // ECG colours.
        val isAutomaticNibp by remember(nibpRequestingStrategy) {
            derivedStateOf { nibpRequestingStrategy !is NibpMode.Manual }
        }

        val systemIsDarkTheme = isSystemInDarkTheme()

        // The when is used as an expression, so it must cover every ThemeMode value.
        // systemIsDarkTheme is a key, so in SYSTEM mode a change of the OS setting recomputes this
        // value.
        val darkMode by remember(nibpAcquisitionThemeMode, systemIsDarkTheme) {
            derivedStateOf {
                when (nibpAcquisitionThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        // This value hides the request FAB and is also passed to the chart builder and to the
        // view.
        val isInPiPMode = rememberIsInPipMode()

        // The settings and close flags use plain remember, so they reset when the state is
        // recreated. The patient-info flag is saveable and survives saved-state restoration.
        var isShowingSettingsDialog by remember { mutableStateOf(false) }

        var showCloseConfirmation by remember { mutableStateOf(false) }

        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }

        // Runs contentEffect in a coroutine when the screen enters composition. It is cancelled
        // when the screen leaves, and it restarts only if a different view model instance is
        // injected.
        LaunchedEffect(viewModel) {
            contentEffect(viewModel)
        }

        // Called on every recomposition of Content. currentOrThrow throws when no top bar state
        // has been provided above this screen.
        LocalTopBarState.currentOrThrow.properties("", true)

        // Everything inside reads colours from AppTheme with the chosen darkMode, so flipping the
        // theme retargets all the animated colours below.
        AppTheme(darkMode = darkMode) {
            val acquisitionColors = acquisitionColorsStyle.current

            // This animated surface colour also becomes the chart background through chartState.
            // Each animation frame therefore rebuilds the chart state.
            val backgroundColor by animateColorAsState(MaterialTheme.colorScheme.surface)

            // Automatic mode shows the timer FAB in the ECG colour with white content. Manual mode
            // blends it into the background.
            val nextMeasurementFabContainerColor by animateColorAsState(
                if (isAutomaticNibp) {
                    acquisitionColors.ecg
                } else {
                    MaterialTheme.colorScheme.background
                },
            )

            val nextMeasurementFabContentColor by animateColorAsState(
                if (isAutomaticNibp) {
                    Color.White
                } else {
                    MaterialTheme.colorScheme.onBackground
                },
            )

            // While a procedure is running the request FAB uses error colours, which marks that a
            // click now cancels.
            val requestMeasurementFabContainerColor by animateColorAsState(
                if (nibpProcedureRequestingStrategy) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )

            val requestMeasurementFabContentColor by animateColorAsState(
                if (nibpProcedureRequestingStrategy) {
                    MaterialTheme.colorScheme.onError
                } else {
                    MaterialTheme.colorScheme.onPrimary
                },
            )

            // setFab runs on every recomposition and replaces the slot content with this row. The
            // lambdas therefore always belong to the latest composition.
            LocalFabState.currentOrThrow.setFab {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TimeToNextMeasurementFab(
                        isAutomaticNibp = isAutomaticNibp,
                        nextMeasurementTime = timeToNextNibpMeasurement,
                        containerColor = nextMeasurementFabContainerColor,
                        contentColor = nextMeasurementFabContentColor,
                        onClick = { isShowingSettingsDialog = true },
                    )

                    // In picture-in-picture only the timer FAB remains, so no procedure can be
                    // started or cancelled from this row there.
                    if (!isInPiPMode) {
                        RequestMeasurementFab(
                            requestingNibpProcedure = nibpProcedureRequestingStrategy,
                            containerColor = requestMeasurementFabContainerColor,
                            contentColor = requestMeasurementFabContentColor,
                            onClick = {
                                if (nibpProcedureRequestingStrategy) {
                                    // The delegated value is read when the click happens. A click
                                    // during a running procedure cancels it, and any other click
                                    // requests one.
                                    viewModel.cancelNibpProcedure()
                                } else {
                                    viewModel.requestNibpProcedure()
                                }
                            },
                        )
                    }
                }
            }

            // Resolved during composition and used as a remember key below, so a change of the
            // label rebuilds the chart.
            val nibpStringLabel = stringResource(Res.string.nibp_text)

            // Any change of these keys rebuilds the chart. The derivedStateOf also tracks the
            // delegated reads inside it.
            val onlineNibpChart by remember(
                viewInfo,
                chartConfig,
                currentNibpChartMode,
                nibpProcedureRequestingStrategy,
                onlineNibpChartData,
                acquisitionColors,
                nibpStringLabel,
                isInPiPMode,
            ) {
                derivedStateOf {
                    // Without view info there is nothing to size against, so an empty list is
                    // returned and the waveform state holds no charts.
                    val vi = viewInfo ?: return@derivedStateOf emptyList()

                    // A non-positive dimension also yields no chart. For example, widthPx 0 with
                    // heightPx 400 returns an empty list.
                    if (vi.widthPx <= 0 || vi.heightPx <= 0) return@derivedStateOf emptyList()

                    val chart =
                        createNibpSelectedChartView(
                            modifier = Modifier.fillMaxSize(),
                            nibpChartMode = currentNibpChartMode,
                            chartConfig = chartConfig,
                            latestNibpData = onlineNibpChartData,
                            isPerformingNibp = nibpProcedureRequestingStrategy,
                            nibpText = nibpStringLabel,
                            nibpColor = acquisitionColors.nibp,
                            isNibp = true,
                            isInPiPMode = isInPiPMode,
                            chart1Mapper = viewModel::chart1,
                            chart2Mapper = viewModel::chart2,
                            chart3Mapper = viewModel::chart3,
                            chart4Mapper = viewModel::chart4,
                        )
                    // The only chart takes index 0 of a total of 1, so its position and size are
                    // computed from the whole view info.
                    chart.configurePositionAndSizeAccordingToIndex(
                        index = 0,
                        viewInfo = vi,
                        totalCharts = 1,
                    )

                    listOf(chart)
                }
            }

            // Pairs the chart list with the background colour converted by toFloat4. A new state
            // object is produced whenever either one changes.
            val chartState by remember(onlineNibpChart, backgroundColor) {
                derivedStateOf { WaveformViewState(onlineNibpChart, backgroundColor.toFloat4()) }
            }

            // bloodPressure goes through roundToInt before toString, so 119.4 shows as 119 and
            // 120.5 shows as 121 (ties round up). Patient fields are read here on each
            // recomposition, and null breed or species names are passed on as null.
            NibpAcquisitionView(
                modifier = Modifier.fillMaxSize(),
                chartViewState = chartState,
                nibpState = nibpState,
                bloodPressure = bloodPressure.roundToInt().toString(),
                nibpMeasurements = nibpMeasurements,
                systolicResult = nibpSystolicResult,
                meanResult = nibpMeanResult,
                diastolicResult = nibpDiastolicResult,
                selectedNibpResultId = selectedNibpMeasurementId,
                battery = battery,
                connectionState = connectionState,
                isAutomaticNibp = isAutomaticNibp,
                nextMeasurementTime = timeToNextNibpMeasurement,
                species = species,
                breed = nibpPatientInfoState.patient.breed?.name,
                animalName = nibpPatientInfoState.patient.name,
                specie = nibpPatientInfoState.patient.species?.name,
                showFps = showFps,
                chartDebugData = debugData,
                isInPiPMode = isInPiPMode,
                onOpenPatientDialog = { openPatientInfoDialog = true },
                onTapPlus = viewModel::handle1,
                onTapMinus = viewModel::handle2,
                onTapCloseButton = { showCloseConfirmation = true },
                onOpenSettings = { isShowingSettingsDialog = true },
                onSelectChart = viewModel::handle3,
                onPipClick = {
                    windowController?.enterPipMode()
                },
            )

            // The dialog receives the current NibpMode. Dismissing it only clears the flag, and
            // onDone is forwarded to the view model unchanged.
            if (isShowingSettingsDialog) {
                NibpConfigurationDialog(
                    state = nibpRequestingStrategy,
                    onDone = viewModel::handle4,
                    onDismiss = { isShowingSettingsDialog = false },
                )
            }

            // If no window holds a RootScreen, firstOrNull returns null and the bring-to-front
            // step is skipped. finishAcquisition and close still run in that case. Closing comes
            // last, after the acquisition has been finished for this recordRef.
            if (showCloseConfirmation) {
                FinishAndCloseAcquisitionDialog(
                    onDismiss = { showCloseConfirmation = false },
                    onConfirm = {
                        // Bring the root window forward before finishing and closing this one
                        windowManager.windows.value
                            .firstOrNull { w -> w.screen is RootScreen }
                            ?.let { rootWindow -> windowManager.bringToFront(rootWindow.id) }

                        acquisitionService.finishAcquisition(recordRef)
                        windowController?.close()
                    },
                )
            }

            // The flag is saveable, so after state restoration the dialog reopens with fields read
            // again from the current patient info state.
            if (openPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    weight = nibpPatientInfoState.patient.weight,
                    age = nibpPatientInfoState.patient.age,
                    patientName = nibpPatientInfoState.patient.name,
                    ownerName = nibpPatientInfoState.patient.ownerName,
                    establishmentName = nibpPatientInfoState.establishmentName,
                    examDateTime = nibpPatientInfoState.examDateTime,
                    veterinaryName = nibpPatientInfoState.responsibleVetName,
                    species = nibpPatientInfoState.patient.species,
                    breed = nibpPatientInfoState.patient.breed,
                    onDismissRequest = { openPatientInfoDialog = false },
                )
            }
        }
    }
}
