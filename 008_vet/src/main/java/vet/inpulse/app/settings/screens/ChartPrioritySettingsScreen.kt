/*
 * Shows a settings screen for ordering and enabling chart types. It reads both settings from
 * AppPreferences as Compose state, seeds a chart display state with them, and hands the changes
 * that state reports back to preferences.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_display
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.acquisition.monitor.views.components.ChartPriorityList
import vet.inpulse.app.acquisition.monitor.views.components.rememberChartDisplayState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarNavigationIcon

class ChartPrioritySettingsScreen : Screen {

    @Composable
    override fun Content() {
        val preferences = koinInject<AppPreferences>()
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // collectAsState re-reads these flows, so this screen recomposes when the stored
        // priorities or enabled types change.
        val currentPriorities by preferences.chartPriorities.collectAsState()
        val currentEnabledTypes by preferences.enabledChartTypes.collectAsState()

        val chartDisplayState = rememberChartDisplayState(
            initialPriorities = currentPriorities,
            initialEnabledTypes = currentEnabledTypes,
            onStateChanged = { newPriorities, newEnabled ->
                preferences.updateChartSettings(newPriorities, newEnabled)
            }
        )

        // The top-bar holder must come from an ancestor, or currentOrThrow throws.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.chart_display),
            navigationIcon = { TopBarNavigationIcon(navigator) },
        )

        ChartPriorityList(
            state = chartDisplayState,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
