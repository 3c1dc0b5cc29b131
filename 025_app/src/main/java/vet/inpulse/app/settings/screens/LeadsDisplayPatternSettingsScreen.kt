/*
 * Shows the leads display pattern setting as a Voyager screen that reads and writes the
 * Cabrera-system flag held in the injected AppPreferences. The flag's flow is collected as Compose
 * state and passed to the view. The view's change callback calls setUseCabreraSystem directly, so
 * the screen keeps no local copy of the value. The shared top bar gets the screen's title and a
 * back arrow that pops the navigator.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material3.Icon
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.leads_display_pattern_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.settings.views.LeadsDisplayPatternSettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class LeadsDisplayPatternSettingsScreen : Screen {
    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        // Each new value emitted by the flag recomposes this screen.
        val preferencesUiState by preferencesVM.useCabreraSystem.collectAsState()

        // An ancestor must provide both this local and LocalTopBarState, or currentOrThrow throws
        // during composition.
        val navigator = LocalNavigator.currentOrThrow

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.leads_display_pattern_settings),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )

        LeadsDisplayPatternSettingsView(
            modifier = Modifier.fillMaxSize(),
            useCabreraSystem = preferencesUiState,
            onUseCabreraSystemChanged = preferencesVM::setUseCabreraSystem,
        )
    }
}
