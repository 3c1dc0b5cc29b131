/*
 * Renders the theme settings page as a Voyager screen. It takes the shared AppPreferences object
 * from Koin, turns its five theme-mode flows into Compose state, and passes those values and the
 * matching setters to ThemeSettingsView. Choices come back through the setters, and the screen
 * redraws from whatever the flows emit next. Before the view, it sets the shared top bar's
 * localized title and a back arrow that pops the navigator.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.app_theme

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.settings.views.ThemeSettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class ThemeSettingsScreen : Screen {
    @Composable
    override fun Content() {
        // Resolved from Koin rather than built here, so the screen holds no preference state of
        // its own and every value below comes from this object.
        val preferencesVM = koinInject<AppPreferences>()
        // collectAsState without an initial value needs a StateFlow, so each mode has a value on
        // first composition and any later emission recomposes the screen.
        val mainThemeMode by preferencesVM.mainThemeMode.collectAsState()
        val analysisThemeMode by preferencesVM.ecgAnalysisThemeMode.collectAsState()
        val ecgAcquisitionThemeMode by preferencesVM.ecgAcquisitionThemeMode.collectAsState()
        // The monitor-acquisition preference is held here under the anesthetic-acquisition name,
        // so these two names must stay paired when either side is renamed.
        val anestheticAcquisitionThemeMode by preferencesVM.monitorAcquisitionThemeMode.collectAsState()
        val nibpAcquisitionThemeMode by preferencesVM.nibpAcquisitionThemeMode.collectAsState()

        val navigator = LocalNavigator.currentOrThrow

        // These top-bar properties are set from inside composition, so they are reapplied on every
        // recomposition of this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.app_theme),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        )
        // Values and setters go in matching pairs, with the ecg-analysis preference feeding
        // analysisThemeMode. Swapping any pair would show one setting while saving another.
        ThemeSettingsView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            mainThemeMode = mainThemeMode,
            ecgAcquisitionThemeMode = ecgAcquisitionThemeMode,
            nibpAcquisitionThemeMode = nibpAcquisitionThemeMode,
            monitorAcquisitionThemeMode = anestheticAcquisitionThemeMode,
            analysisThemeMode = analysisThemeMode,
            onMainThemeModeChanged = preferencesVM::setMainThemeMode,
            onEcgAcquisitionThemeModeChanged = preferencesVM::setEcgAcquisitionThemeMode,
            onNibpAcquisitionThemeModeChanged = preferencesVM::setNibpAcquisitionThemeMode,
            onMonitorAcquisitionThemeModeChanged = preferencesVM::setMonitorAcquisitionThemeMode,
            onAnalysisThemeModeChanged = preferencesVM::setEcgAnalysisThemeMode,
        )
    }

}
