/*
 * Holds the chart display settings (thicknesses, marker opacities, grid and background contrast,
 * and an FPS flag) as one immutable serializable value, with a companion instance built from each
 * setting type's own default.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only showFps and backgroundContrast may be absent, falling back to their
 * defaults; any other missing field fails decoding.
 */
@Serializable
public data class ChartSettingsData(
    val chartThickness: Thickness.Chart,
    val pointMarkerThickness: Thickness.PointMarker,
    val pointMarkerColorOpacity: ChartColorOpacity.Default,
    val lineMarkerThickness: Thickness.LineMarker,
    val lineMarkerColorOpacity: ChartColorOpacity.Default,
    val areaMarkerColorOpacity: ChartColorOpacity.AreaMarker,
    val gridThickness: Thickness.Grid,
    val gridContrast: GridContrast,
    val showFps: Boolean = false,
    val backgroundContrast: BackgroundContrast = BackgroundContrast.default,
) {
    public companion object {
        /**
         * The explicit showFps and backgroundContrast values repeat the constructor defaults, so a
         * change to one should be copied to the other.
         */
        public val default: ChartSettingsData = ChartSettingsData(
            chartThickness = Thickness.Chart.default,
            pointMarkerThickness = Thickness.PointMarker.default,
            pointMarkerColorOpacity = ChartColorOpacity.Default.default,
            lineMarkerThickness = Thickness.LineMarker.default,
            lineMarkerColorOpacity = ChartColorOpacity.Default.default,
            areaMarkerColorOpacity = ChartColorOpacity.AreaMarker.default,
            gridThickness = Thickness.Grid.default,
            gridContrast = GridContrast.default,
            showFps = false,
            backgroundContrast = BackgroundContrast.default,
        )
    }
}
