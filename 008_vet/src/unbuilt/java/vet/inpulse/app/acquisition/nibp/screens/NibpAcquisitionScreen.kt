/*
 * Shows the non-invasive blood pressure (NIBP) acquisition screen for one record. The screen gets
 * its view model from Koin, bound to the record reference, and turns each of the view model's
 * state flows into Compose state. From those values it works out the selected measurement, whether
 * the mode is automatic, and whether to use the dark theme. While the window is in
 * picture-in-picture mode it draws only a small overlay. Otherwise it lays out a top control
 * panel, the waveform and a bottom panel in a column. Local flags open the settings, patient-info
 * and close-confirmation dialogs, and user actions go straight to view model method references.
 */
package vet.inpulse.app.acquisition.nibp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.window.localWindowManager
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.utils.rememberIsInPipMode

/**
 * recordRef is the only constructor state, and it is passed to Koin so that the injected view
 * model works on this record.
 */
class NibpAcquisitionScreen(val recordRef: RecordRef) : Screen {

    @Composable
    override fun Content() {
        // The lambda supplies recordRef as the injection parameter for building the view model.
        val viewModel = koinInject<NibpAcquisitionViewModel> {
            parametersOf(recordRef)
        }

        val acquisitionService = koinInject<AcquisitionService>()
        val windowController = localWindowController.current
        val windowManager = localWindowManager.current
        // Each collectAsState below subscribes to one view model flow, and a new emission
        // recomposes every reader of that delegated value.
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()
        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()
        val timeToNextNibpMeasurement by viewModel.timeToNextNibpMeasurement.collectAsState()
        val nibpState by viewModel.nibpState.collectAsState()
        val nibpMeasurements by viewModel.nibpMeasurements.collectAsState()
        val nibpSystolicResult by viewModel.systolicResult.collectAsState()
        val nibpMeanResult by viewModel.meanResult.collectAsState()
        val nibpDiastolicResult by viewModel.diastolicResult.collectAsState()
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure.collectAsState()
        val currentBloodPressure by viewModel.currentBloodPressure.collectAsState()
        val nibpMode by viewModel.nibpMode.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val battery by viewModel.battery.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        val viewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()
        val currentTheme by viewModel.nibpAcquisitionThemeMode.collectAsState()
        val patientInfoState by viewModel.nibpPatientInfoState.collectAsState()

        // Keyed on currentNibpChartMode, so the derived value is rebuilt when the mode changes. A
        // Review mode gives the resultId of its measurement, and every other mode gives null. For
        // example, reviewing a measurement with resultId 7 yields 7, while live mode yields null.
        val currentSelectedNibpMeasurementId by remember(currentNibpChartMode) {
            derivedStateOf {
                when (val mode = currentNibpChartMode) {
                    is NibpChartMode.Review -> mode.measurement.resultId
                    else -> null
                }
            }
        }

        // Keyed on chartConfig, so a new config instance re-derives the flag that the settings
        // dialog receives as showFps.
        val showFps by remember(chartConfig) {
            derivedStateOf { chartConfig.showFps }
        }

        // Every mode that is not NibpMode.Manual counts as automatic. Manual gives false, and any
        // other NibpMode subtype gives true.
        val isAutomaticMode by remember(nibpMode) {
            derivedStateOf { nibpMode !is NibpMode.Manual }
        }

        // The system setting is read outside derivedStateOf so that a system theme change
        // recomposes this function and re-keys the remember below.
        val systemIsDarkTheme = isSystemInDarkTheme()

        // The when covers all three ThemeMode values. LIGHT is never dark and DARK is always dark,
        // while SYSTEM follows the value read above. For example, SYSTEM on a device in night mode
        // gives true.
        val isDarkTheme by remember(currentTheme, systemIsDarkTheme) {
            derivedStateOf {
                when (currentTheme) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        val isInPipMode = rememberIsInPipMode()

        // These two flags use plain remember, so they reset to false if the activity is recreated.
        var isShowingSettingsDialog by remember { mutableStateOf(false) }
        var showCloseConfirmation by remember { mutableStateOf(false) }

        // rememberSaveable keeps the patient-info dialog open across configuration changes, unlike
        // the two flags above.
        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }

        // Keyed on the view model instance, so initialize runs when the effect first enters
        // composition and again only if Koin hands back a different instance.
        LaunchedEffect(viewModel) {
            viewModel.initialize()
        }

        // Leave full screen when the device drops while in picture-in-picture mode
        LaunchedEffect(connectionState, isInPipMode) {
            // The effect restarts whenever connectionState or isInPipMode changes. Only a
            // Disconnected or Error state while in picture-in-picture calls exitFullScreen. Any
            // other state leaves the window as it is.
            if (isInPipMode && (connectionState is DeviceConnectionState.Disconnected ||
                        connectionState is DeviceConnectionState.Error)
            ) {
                windowController.exitFullScreen()
            }
        }

        // This sets the shared top bar to visible with an empty title on each composition.
        // currentOrThrow throws if no top-bar state is provided above this screen.
        localTopBarState.currentOrThrow.properties(
            title = "",
            visible = true
        )

        // All of the content, including the picture-in-picture overlay and the dialogs, is drawn
        // with the color scheme chosen by isDarkTheme.
        AppTheme(darkTheme = isDarkTheme) {
            // In picture-in-picture mode neither the Scaffold nor the dialogs are composed. The
            // dialog flags keep their values, and the dialogs reappear when the window returns to
            // full screen.
            if (isInPipMode) {
                // The overlay's back action asks the window controller to enter full screen again.
                PictureInPictureOverlay(
                    currentBloodPressure = currentBloodPressure,
                    connectionState = connectionState,
                    nibpState = nibpState,
                    currentNibpChartMode = currentNibpChartMode,
                    nibpMode = nibpMode,
                    onBackToFullscreen = {
                        windowController.enterFullScreen()
                    }
                )
            } else {
                // The dialogs sit inside the Scaffold content but after the Column, so they are
                // composed only in full-screen mode.
                Scaffold { paddingValues ->
                    Column(
                        modifier = Modifier.padding(paddingValues)
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                    ) {

                        // The dialog buttons only flip local flags. The measurement, cuff and
                        // chart-mode actions are view model method references.
                        NibpTopControlsPanel(
                            openPatientInfoDialog = { openPatientInfoDialog = true },
                            isAutomaticMode = isAutomaticMode,
                            timeToNextNibpMeasurement = timeToNextNibpMeasurement,
                            showSettingsDialog = { isShowingSettingsDialog = true },
                            startNibpReadings = viewModel::startNibpMeasurement,
                            handleOneCuffAction = viewModel::handleOneCuffAction,
                            isPerformingNibpProcedure = isPerformingNibpProcedure,
                            waveformViewInfo = viewInfo,
                            chartConfig = chartConfig,
                            nibpChartMode = currentNibpChartMode,
                            changeChartMode = viewModel::changeChartMode
                        )

                        // weight(1.0f) gives the waveform all the vertical space left in the
                        // Column between the top and bottom panels.
                        NibpInlineWaveformHolder(
                            modifier = Modifier.fillMaxWidth()
                                .weight(1.0f)
                                .padding(8.dp),
                            currentNibpChartMode = currentNibpChartMode,
                            nibpState = nibpState,
                            currentBloodPressure = currentBloodPressure,
                            nibpChartData = onlineNibpChartData,
                            nibpMeasurements = nibpMeasurements,
                            currentSelectedNibpMeasurementId = currentSelectedNibpMeasurementId,
                            waveformViewInfo = viewInfo,
                            chartConfig = chartConfig,
                            onChartClick = viewModel::onChartClick
                        )

                        // Debug controls are hidden with showDebugControls set to false, although
                        // the debug input and value are still passed through.
                        NibpInlineBottomPanel(
                            modifier = Modifier.fillMaxWidth(),
                            connectionState = connectionState,
                            battery = battery,
                            nibpChartMode = currentNibpChartMode,
                            measurements = nibpMeasurements,
                            listTitle = "",
                            systolic = nibpSystolicResult,
                            mean = nibpMeanResult,
                            diastolic = nibpDiastolicResult,
                            onFetchMeasurements = viewModel::fetchPreviousMeasurements,
                            onDeleteMeasurement = viewModel::deleteMeasurement,
                            isPerformingNibpProcedure = isPerformingNibpProcedure,
                            startNibpMeasurement = viewModel::startNibpMeasurement,
                            animalSpecies = species,
                            showDebugControls = false,
                            onDebugInput = viewModel::onDebugValueChanged,
                            currentDebugValue = debugData
                        )
                    }

                    if (isShowingSettingsDialog) {
                        // The theme is read from the flow's current value rather than the
                        // collected state. The result duration is fixed at 10000.
                        // canTakeMeasurements is true only while the device is Connected.
                        NibpSettingsDialog(
                            currentTheme = viewModel.nibpAcquisitionThemeMode.value,
                            onChangeTheme = viewModel::changeTheme,
                            currentNibpMode = nibpMode,
                            onChangeNibpMode = viewModel::changeNibpMode,
                            connectionState = connectionState,
                            onSearchDevice = viewModel::searchAndConnect,
                            onResetSchedule = viewModel::resetNibpSchedule,
                            chartConfig = chartConfig,
                            onChartConfigChange = viewModel::changeChartConfig,
                            currentMsTimeoutDisconnected = viewModel.currentMsSinceLastInput,
                            nibpResultDuration = 10000,
                            showFps = showFps,
                            canTakeMeasurements = connectionState is DeviceConnectionState.Connected,
                            onResetTimer = viewModel::onResetTimer,
                            onDismiss = { isShowingSettingsDialog = false }
                        )
                    }

                    if (openPatientInfoDialog) {
                        // Each field edit goes to its own view model method, and the dialog shows
                        // the updated patientInfoState when that flow emits.
                        NibpPatientInfoDialog(
                            patientInfo = patientInfoState,
                            onChangeSpecies = viewModel::changeSpecies,
                            onChangeSex = viewModel::changeSex,
                            onChangeName = viewModel::changeName,
                            onChangeRace = viewModel::changeBreed,
                            onChangeOwnerId = viewModel::changeOwnerId,
                            onChangeOwnerName = viewModel::changeOwnerName,
                            onDismiss = { openPatientInfoDialog = false }
                        )
                    }

                    // The confirmation needs both the flag and either a running procedure or a
                    // mode other than Manual. A Manual mode with no procedure running shows
                    // nothing, even when the flag is set.
                    if (showCloseConfirmation && (isPerformingNibpProcedure || nibpMode !is NibpMode.Manual)) {
                        ConfirmActionDialog(
                            title = "Leave NIBP acquisition?",
                            text = "The measurerment will be lost.",
                            onDismissRequest = { showCloseConfirmation = false },
                            onConfirm = { }
                        )
                    }
                }
            }
        }
    }
}
