/*
 * Shows the screen offered when the user has no access option, wiring a `RootViewModel` from Koin
 * to `NoAccessOptionsView`. The token-refresh state is collected as Compose state, so the view
 * recomposes whenever it changes. Two view-model channels are drained while the screen is shown,
 * turning their events into window notifications or closing the app. The sign-out, token-refresh
 * and serial-number actions are passed down as callbacks.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.views.NoAccessOptionsView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager

class NoAccessOptionsScreen : Screen {

    @Suppress("ReplaceGetOrSet")
    @Composable
    override fun Content() {
        val rootVM = koinInject<RootViewModel>()
        val navigator = LocalNavigator.currentOrThrow

        val isRefreshingToken by rootVM.isRefreshingToken().collectAsState()
        val windowManager = LocalWindowManager.current

        // Keyed on `rootVM`, so collection restarts only if the view model instance changes and
        // stops when the screen leaves composition. Each channel gets its own child coroutine
        // because `collect` suspends indefinitely, which would starve the second loop.
        LaunchedEffect(rootVM) {
            launch {
                rootVM.showNotificationChannel.receiveAsFlow().collect {
                    windowManager.showNotification(it)
                }
            }

            launch {
                rootVM.destroyAppChannel.receiveAsFlow().collect {
                    windowManager.destroyApp()
                }
            }
        }

        // This runs on every recomposition, so the top bar is re-applied with an empty title and a
        // back button each time.
        LocalTopBarState.currentOrThrow.properties(
            title = "",
            showBackButton = true
        )

        Scaffold {
            NoAccessOptionsView(
                modifier = Modifier.fillMaxSize().padding(it),
                isRefreshingToken = isRefreshingToken,
                onSignOut = rootVM::invoke,
                openDeviceSerialNumber = remember(navigator) { { navigator.push(DeviceSerialNumberScreen()) } },
                refreshToken = rootVM::refreshToken
            )
        }
    }
}
