/*
 * Composes the NIBP calibration page for the device given by deviceMac. A view model created for
 * that MAC owns all values: its notification flow is handed to a collector built around the
 * snackbar sender, and its five state flows become Compose state that is passed down to
 * NibpCalibrationView. Edits to the new pressure and gain, and the start and stop actions, go
 * straight back to the view model through method references. The top bar is given the calibration
 * title and a back arrow that pops the navigator.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.deviceConfig.viewModels.NibpCalibrationConfigViewModel
import vet.inpulse.app.deviceConfig.views.NibpCalibrationView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.nibp_calibration_text

/**
 * NIBP calibration of one device: the cuff pressure and gain it reports, and the pressure and gain
 * to calibrate with. Failures are shown in the snackbar.
 */
class NibpCalibrationScreen(val deviceMac: String) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, and the
        // lambda runs only when none is stored yet, so deviceMac is read when the model is first
        // created.
        val viewModel = rememberScreenModel { NibpCalibrationConfigViewModel(deviceMac) }
        val navigator = LocalNavigator.currentOrThrow
        // currentOrThrow fails during composition if no ancestor provides a navigator or top bar
        // state; the snackbar sender is read with current instead, so it does not throw that way.
        val topBarState = LocalTopBarState.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Keyed on the view model, this collection starts once, survives recompositions and is
        // cancelled when Content leaves the composition.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect(NibpCalibrationNotificationCollector(snackbarSender))
        }

        // Each delegated val reads its flow's latest value and recomposes Content whenever that
        // flow emits.
        val calibrationState by viewModel.calibrationState.collectAsState()
        val readPressure by viewModel.readPressure.collectAsState()
        val readGain by viewModel.readGain.collectAsState()
        val newPressure by viewModel.newPressure.collectAsState()
        val newGain by viewModel.newGain.collectAsState()

        // Runs on every recomposition of Content, so the title and back icon are set again each
        // time.
        topBarState.properties(
            title = stringResource(Res.string.nibp_calibration_text),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.back_icon_description))
                }
            },
        )

        // State flows down and changes flow back only through the four view model methods below;
        // the view is given no other way to alter these values.
        NibpCalibrationView(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            calibrationState = calibrationState,
            readPressure = readPressure,
            readGain = readGain,
            newPressure = newPressure,
            newGain = newGain,
            onNewPressureChange = viewModel::updateNewPressure,
            onNewGainChange = viewModel::updateNewGain,
            onStartCalibration = viewModel::startCalibration,
            onStopCalibration = viewModel::stopCalibration,
        )
    }
}
