package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import org.koin.compose.koinInject
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.views.NoAccessOptionsView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager

class NoAccessOptionsScreen : Screen {
    @Composable
    override fun Content() {
        val rootVM: RootViewModel = koinInject()
        val appCloseGuard: AppCloseGuard = koinInject()
        val navigator = LocalNavigator.currentOrThrow
        // Drives the view's retry state; retry calls refreshToken while close calls logout on the
        // same view model.
        val isRefreshingToken by rootVM.isRefreshingToken().collectAsState()
        val language by rootVM.languageOptions.collectAsState()
        val windowManager = LocalWindowManager.current

        // Keyed on the injected guard, so entered runs once per composition of this screen rather
        // than on every recomposition.
        LaunchedEffect(appCloseGuard) {
            appCloseGuard.entered(windowManager = windowManager)
        }

        // Runs on every recomposition, setting an empty title with the flag set to true for this
        // screen.
        LocalTopBarState.currentOrThrow.properties("", true)

        Scaffold { paddingValues ->
            val modifier = Modifier.fillMaxSize().padding(paddingValues)
            NoAccessOptionsView(
                modifier = modifier,
                isRefreshingToken = isRefreshingToken,
                retry = rootVM::refreshToken,
                navigate = {
                    navigator.push(
                        DeviceSerialNumberScreen()
                    )
                },
                close = rootVM::logout,
                selectedLanguage = language,
                setLanguage = rootVM::changeLanguage,
            )
        }
    }
}
