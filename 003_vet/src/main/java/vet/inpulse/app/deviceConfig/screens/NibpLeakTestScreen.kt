/*
 * Composes the NIBP leak test page for the device given by deviceMac. A view model created for
 * that MAC holds the test state, result, target pressure, duration, progress, time remaining and
 * read pressure as flows; each one is collected into Compose state and passed to NibpLeakTestView.
 * Its notification flow goes to a collector built around the snackbar sender for as long as the
 * screen is composed. Changes to target pressure and duration, and the start and stop actions,
 * return to the view model through method references, and the top bar gets the leak test title
 * with a back arrow that pops the navigator.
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
import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel
import vet.inpulse.app.deviceConfig.views.NibpLeakTestView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.leak_test

/**
 * NIBP leak test of one device: target pressure and duration, the test's progress and its result.
 * Notifications from the test are shown in the snackbar.
 */
class NibpLeakTestScreen(val deviceMac: String) : Screen {

    @Composable
    override fun Content() {
        // Created once per screen instance and kept across recompositions, so a running test's
        // state is not rebuilt when Content recomposes.
        val viewModel = rememberScreenModel { NibpLeakTestConfigViewModel(deviceMac) }
        val navigator = LocalNavigator.currentOrThrow
        // Throws during composition if no top bar state is provided above this screen, unlike the
        // snackbar sender read with current.
        val topBarState = LocalTopBarState.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Keyed on the view model, so collection is started once and stops when Content leaves the
        // composition.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect(NibpLeakTestNotificationCollector(snackbarSender))
        }

        // Seven separate flows; a change in any one of them recomposes the whole Content.
        val leakTestState by viewModel.nibpLeakTestState.collectAsState()
        val testResult by viewModel.testResult.collectAsState()
        val targetPressure by viewModel.targetPressure.collectAsState()
        val testDuration by viewModel.testDuration.collectAsState()
        val progress by viewModel.progress.collectAsState()
        val timeRemaining by viewModel.timeRemaining.collectAsState()
        // The view model's readPressure is what the view receives as currentPressure.
        val currentPressure by viewModel.readPressure.collectAsState()

        // Runs on every recomposition of Content and passes the title and back icon again each
        // time.
        topBarState.properties(
            title = stringResource(Res.string.leak_test),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.back_icon_description))
                }
            },
        )

        // The view only renders the collected values; the four callbacks are its only route back
        // to the view model.
        NibpLeakTestView(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            nibpLeakTestState = leakTestState,
            nibpLeakTestResult = testResult,
            targetPressure = targetPressure,
            leakTestDuration = testDuration,
            leakTestProgress = progress,
            leakTestTimeRemaining = timeRemaining,
            currentPressure = currentPressure,
            onUpdateLeakTestTargetPressure = viewModel::updateLeakTestTargetPressure,
            onUpdateLeakTestDuration = viewModel::updateLeakTestDuration,
            onStartLeakTest = viewModel::startLeakTest,
            onStopLeakTest = viewModel::stopLeakTest,
        )
    }
}
