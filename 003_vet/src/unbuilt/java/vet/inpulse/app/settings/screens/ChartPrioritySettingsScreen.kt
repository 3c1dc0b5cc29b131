/*
 * Shows a screen for editing which chart types are enabled and in what priority order. Content
 * reads both values from AppPreferences as Compose state and seeds a chart display state with
 * them. That state drives a full-width ChartPriorityList, and edits go to the preferences'
 * updateChartSettings. The screen also sets the shared top bar's title and a back button that pops
 * the navigator. It must be composed inside a Voyager Navigator and under a LocalTopBarState
 * provider, or currentOrThrow throws.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import zalnenex.app.generated.resources.chart_display
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.acquisition.monitor.views.components.ChartPriorityList
import vet.inpulse.app.acquisition.monitor.views.components.rememberChartDisplayState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class ChartPrioritySettingsScreen : Screen {

    @Composable
    override fun Content() {
        // Koin must have an AppPreferences definition registered, or this injection fails.
        val preferences = koinInject<AppPreferences>()
        val navigator = LocalNavigator.currentOrThrow
        // Collecting as state recomposes Content whenever the stored priorities or enabled chart
        // types change.
        val currentPriorities by preferences.chartPriorities.collectAsState()
        val currentEnabledTypes by preferences.enabledChartTypes.collectAsState()

        // Keyed on preferences so the same bound reference is passed on every recomposition until
        // the preferences instance itself changes.
        val onSettingsChanged =
            remember(preferences) { preferences::updateChartSettings }
        val chartState = rememberChartDisplayState(
            initialPriorities = currentPriorities,
            initialEnabledTypes = currentEnabledTypes,
            onSettingsChanged = onSettingsChanged
        )

        // Runs on each composition, giving the shared top bar this screen's title and a back arrow
        // whose click pops this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.chart_display),
            navigationIcon = {
                IconButton(
                    onClick = remember(navigator) { navigator::pop }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        )

        ChartPriorityList(
            state = chartState,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
