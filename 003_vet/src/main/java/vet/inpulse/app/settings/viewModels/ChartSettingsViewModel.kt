/*
 * Backs a chart settings screen with a sample ECG trace, its R-peak indexes for a preview, and one
 * read-only stream per chart option taken from the shared preferences. Each option stream maps the
 * preferences' chart configuration to a single field. Each setter writes a whole configuration
 * back with only that field replaced, so reads and writes go through the same stored object. The
 * sample is loaded once, in the background, when the view model is built.
 */
package vet.inpulse.app.settings.viewModels

import zalnenex.app.generated.resources.Res
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.GridContrast
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.toFloatArray
import vet.inpulse.sigproc.ecg.Species

class ChartSettingsViewModel : KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so the property initializers below can use it
     * even though they run after the init block.
     */
    private val preferencesVM: AppPreferences by inject()

    /**
     * Declared before the init block and the stateIn properties because initializers run in order.
     * The SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Null until the sample has been read and converted, so observers must handle a missing trace.
     */
    private val _chartData = MutableStateFlow<FloatArray?>(null)
    val chartData = _chartData.asStateFlow()

    /**
     * Empty until peak detection finishes. It is set after the chart data, so a collector can
     * briefly see a trace without markers.
     */
    private val _rMarkers = MutableStateFlow<List<Int>>(listOf())
    val rMarkers = _rMarkers.asStateFlow()

    init {
        // Load a bundled sample ECG and its R peaks for the chart preview
        scope.launch {
            // Reading the bundled resource is a suspend call, which is why this runs inside the
            // launched coroutine.
            val bytes = Res.readBytes("files/samples/singleLeadSamples.txt")
            val ecgData = bytes.toFloatArray()
            _chartData.update { ecgData }
            // The indexes are computed for a dog trace sampled at 500 Hz. For example, an index of
            // 250 falls half a second into the sample.
            val rMarkers = ecgData.calculateRIndexes(species = Species.DOG, samplingRate = 500)
            _rMarkers.update { rMarkers }
        }
    }

    /**
     * Lazily starts collecting the preferences on the first subscriber and keeps collecting while
     * the scope lives. Until a value arrives, subscribers see the default given here; each
     * following option works the same way.
     */
    val chartThickness = preferencesVM.chartConfig.map { it.chartThickness }.stateIn(scope = scope, SharingStarted.Lazily, Thickness.Chart.default)
    val pointMarkerThickness = preferencesVM.chartConfig.map { it.pointMarkerThickness }.stateIn(scope = scope, SharingStarted.Lazily, Thickness.PointMarker.default)
    val pointMarkerColorOpacity = preferencesVM.chartConfig.map { it.pointMarkerColorOpacity }.stateIn(scope = scope, SharingStarted.Lazily, ChartColorOpacity.Default.default)
    val lineMarkerThickness = preferencesVM.chartConfig.map { it.lineMarkerThickness }.stateIn(scope = scope, SharingStarted.Lazily, Thickness.LineMarker.default)
    val lineMarkerColorOpacity = preferencesVM.chartConfig.map { it.lineMarkerColorOpacity }.stateIn(scope = scope, SharingStarted.Lazily, ChartColorOpacity.Default.default)
    val areaMarkerColorOpacity = preferencesVM.chartConfig.map { it.areaMarkerColorOpacity }.stateIn(scope = scope, SharingStarted.Lazily, ChartColorOpacity.AreaMarker.default)
    val gridThickness = preferencesVM.chartConfig.map { it.gridThickness }.stateIn(scope = scope, SharingStarted.Lazily, Thickness.Grid.default)
    val gridContrast = preferencesVM.chartConfig.map { it.gridContrast }.stateIn(scope = scope, SharingStarted.Lazily, GridContrast.default)
    val backgroundContrast = preferencesVM.chartConfig.map { it.backgroundContrast }.stateIn(scope = scope, SharingStarted.Lazily, BackgroundContrast.default)
    val showFps = preferencesVM.chartConfig.map { it.showFps }.stateIn(scope = scope, SharingStarted.Lazily, false)

    /**
     * Reads the current configuration snapshot and copies it with one field changed, so the other
     * stored options keep their values. Every setter below follows this pattern.
     */
    fun setChartThickness(thickness: Thickness.Chart) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(chartThickness = thickness))

    fun setPointMarkerThickness(thickness: Thickness.PointMarker) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(pointMarkerThickness = thickness))

    fun setPointMarkerColorOpacity(opacity: ChartColorOpacity.Default) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(pointMarkerColorOpacity = opacity))

    fun setLineMarkerThickness(thickness: Thickness.LineMarker) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(lineMarkerThickness = thickness))

    fun setLineMarkerColorOpacity(opacity: ChartColorOpacity.Default) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(lineMarkerColorOpacity = opacity))

    fun setAreaMarkerColorOpacity(opacity: ChartColorOpacity.AreaMarker) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(areaMarkerColorOpacity = opacity))

    fun setGridThickness(thickness: Thickness.Grid) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(gridThickness = thickness))

    fun setGridContrast(contrast: GridContrast) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(gridContrast = contrast))

    fun setBackgroundContrast(contrast: BackgroundContrast) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(backgroundContrast = contrast))

    fun setShowFps(showFps: Boolean) = preferencesVM.setChartConfiguration(preferencesVM.chartConfig.value.copy(showFps = showFps))
}
