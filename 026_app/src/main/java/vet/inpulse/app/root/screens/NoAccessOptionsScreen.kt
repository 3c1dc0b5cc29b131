/*
 * Builds a Voyager screen that resolves RootViewModel from Koin, collects its token-refresh and
 * language state flows, and hands them with view-model callbacks to NoAccessOptionsView inside a
 * Scaffold. The only navigation it performs itself is pushing DeviceSerialNumberScreen when the
 * view asks to create an organization.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import org.koin.compose.koinInject
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.views.NoAccessOptionsView
import vet.inpulse.app.shared.utils.LocalTopBarState

class NoAccessOptionsScreen : Screen {
    @Composable
    override fun Content() {
        val rootVM: RootViewModel = koinInject()
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator, so it must
        // be reached through one.
        val navigator = LocalNavigator.currentOrThrow
        // Buttons are disabled while a token refresh is in flight.
        val isRefreshingToken by rootVM.isRefreshingToken.collectAsState()
        // Collected as state so the view recomposes with the current language options whenever the
        // flow emits.
        val language by rootVM.languageOptions.collectAsState()

        // Runs on every recomposition, setting an empty title with the top bar hidden.
        LocalTopBarState.currentOrThrow.properties("", true)

        // The Scaffold padding is applied to the view's modifier so its content is offset by the
        // padding the Scaffold supplies.
        Scaffold { paddingValues ->
            NoAccessOptionsView(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                disableButtons = isRefreshingToken,
                onLogoutRequest = rootVM::signOut,
                onCreateOrg = { navigator.push(DeviceSerialNumberScreen()) },
                refreshToken = rootVM::refreshToken,
                language = language,
                onChangeLanguage = rootVM::changeLanguage,
            )
        }
    }
}
