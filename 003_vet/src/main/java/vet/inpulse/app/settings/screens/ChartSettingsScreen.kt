/*
 * Builds the chart settings screen by reading each chart option from ChartSettingsViewModel as
 * Compose state and handing those values, with matching setter callbacks, to ChartSettingsView.
 * Data flows one way: collected state flows feed the view, and user edits go back only through the
 * setter references. The screen also fills the shared top bar with a localized title and a back
 * button that pops the Voyager navigator.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.settings.views.ChartSettingsView
import vet.inpulse.app.shared.utils.LocalTopBarState

class ChartSettingsScreen : Screen {
    @Composable
    override fun Content() {
        // Resolved from Koin when Content composes; every remembered setter below is keyed on this
        // instance.
        val chartSettingsVM = koinInject<ChartSettingsViewModel>()
        // collectAsState without an initial value needs a StateFlow, so each option already has a
        // value on the first frame, and any later emission recomposes Content.
        val chartThickness by chartSettingsVM.chartThickness.collectAsState()
        val pointMarkerThickness by chartSettingsVM.pointMarkerThickness.collectAsState()
        val pointMarkerOpacity by chartSettingsVM.pointMarkerColorOpacity.collectAsState()
        val lineMarkerThickness by chartSettingsVM.lineMarkerThickness.collectAsState()
        val lineMarkerOpacity by chartSettingsVM.lineMarkerColorOpacity.collectAsState()
        val areaMarkerOpacity by chartSettingsVM.areaMarkerColorOpacity.collectAsState()
        val gridThickness by chartSettingsVM.gridThickness.collectAsState()
        val gridContrast by chartSettingsVM.gridContrast.collectAsState()
        // chartData and rMarkers are only passed through to the view; no setter is handed back for
        // them.
        val chartData by chartSettingsVM.chartData.collectAsState()
        val rMarkers by chartSettingsVM.rMarkers.collectAsState()
        val backgroundContrast by chartSettingsVM.backgroundContrast.collectAsState()
        val showFps by chartSettingsVM.showFps.collectAsState()

        // Throws if this screen is composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Runs again on every recomposition of Content, reapplying the title and back button.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.chart_settings),
            navigationIcon = {
                IconButton(
                    onClick = remember(navigator) { { navigator.pop() } }
                ) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "")
                }
            }
        )

        // A bound reference such as chartSettingsVM::setChartThickness is a new object each time
        // it is evaluated. Remembering it keyed on the view model gives ChartSettingsView the same
        // callback across recompositions, so the callback alone never looks changed. A new
        // reference is made only if a different view model instance comes back.
        val setChartThickness = remember(chartSettingsVM) {
            chartSettingsVM::setChartThickness
        }
        val setPointMarkerThickness = remember(chartSettingsVM) {
            chartSettingsVM::setPointMarkerThickness
        }
        val setPointMarkerOpacity = remember(chartSettingsVM) {
            chartSettingsVM::setPointMarkerColorOpacity
        }
        val setLineMarkerThickness = remember(chartSettingsVM) {
            chartSettingsVM::setLineMarkerThickness
        }
        val setLineMarkerOpacity = remember(chartSettingsVM) {
            chartSettingsVM::setLineMarkerColorOpacity
        }
        val setAreaMarkerOpacity = remember(chartSettingsVM) {
            chartSettingsVM::setAreaMarkerColorOpacity
        }
        val setGridThickness = remember(chartSettingsVM) {
            chartSettingsVM::setGridThickness
        }
        val setGridContrast = remember(chartSettingsVM) {
            chartSettingsVM::setGridContrast
        }
        val setBackgroundContrast = remember(chartSettingsVM) {
            chartSettingsVM::setBackgroundContrast
        }
        // The name mentions real-time FPS, but it is setShowFps, the counterpart of the showFps
        // value passed below.
        val setShowRealTimeFps = remember(chartSettingsVM) {
            chartSettingsVM::setShowFps
        }

        // Values and setters pair by name: an edit reported through onGridContrastChanged reaches
        // setGridContrast, and the view shows it once gridContrast emits.
        ChartSettingsView(
            chartData = chartData,
            rMarkers = rMarkers,
            chartThickness = chartThickness,
            pointMarkerThickness = pointMarkerThickness,
            pointMarkerColorOpacity = pointMarkerOpacity,
            lineMarkerThickness = lineMarkerThickness,
            lineMarkerColorOpacity = lineMarkerOpacity,
            areaMarkerColorOpacity = areaMarkerOpacity,
            gridThickness = gridThickness,
            gridContrast = gridContrast,
            backgroundContrast = backgroundContrast,
            showFps = showFps,
            onChartThicknessChanged = setChartThickness,
            onPointMarkerThicknessChanged = setPointMarkerThickness,
            onPointMarkerColorOpacityChanged = setPointMarkerOpacity,
            onLineMarkerThicknessChanged = setLineMarkerThickness,
            onLineMarkerColorOpacityChanged = setLineMarkerOpacity,
            onAreaMarkerColorOpacityChanged = setAreaMarkerOpacity,
            onGridThicknessChanged = setGridThickness,
            onGridContrastChanged = setGridContrast,
            onBackgroundContrastChanged = setBackgroundContrast,
            onShowFpsChanged = setShowRealTimeFps
        )
    }
}
