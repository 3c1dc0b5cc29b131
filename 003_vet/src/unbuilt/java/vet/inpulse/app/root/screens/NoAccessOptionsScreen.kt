/*
 * Shows the screen for a user without access, offering sign-out, a browser login and a token
 * refresh, all handled by the injected RootViewModel. The view's refresh indicator follows the
 * view model's token-refresh flag, and the application closes when mustCloseApp emits true.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import org.koin.compose.koinInject
import vet.inpulse.app.BackendConfig
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.views.NoAccessOptionsView
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.window.LocalWindowManager

class NoAccessOptionsScreen() : Screen {
    @Composable
    override fun Content() {
        val root = koinInject<RootViewModel>()
        val opener: ResourceOpener = koinInject()
        val backendConfig: BackendConfig = koinInject()
        // collectAsState recomposes this screen whenever isRefreshingToken changes.
        val isLoading by root.isRefreshingToken.collectAsState()

        val windowManager = LocalWindowManager.current
        // Close the application once the view model asks for it
        LaunchedEffect(root) {
            // The effect is keyed on root, so collection restarts only when a different view model
            // instance is injected; false emissions are ignored.
            root.mustCloseApp.collect {
                if (it) windowManager.onCloseApplicationRequest()
            }
        }


        Scaffold {
            // The Scaffold's inner padding is applied before the fixed margins.
            val modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .padding(horizontal = 16.dp, vertical = 8.dp)
            NoAccessOptionsView(
                modifier = modifier,
                isRefreshing = isLoading,
                onSignOut = root::signOut,
                onLogin = {
                    val url = "${backendConfig.scheme}://${backendConfig.domain}/login/v2/"
                    opener.openUrl(url)
                },
                onRefresh = root::refreshToken
            )
        }
    }
}
