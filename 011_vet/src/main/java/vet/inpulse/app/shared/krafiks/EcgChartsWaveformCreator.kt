/*
 * Builds the Waveform charts that draw ECG leads on a view, one chart per lead. There are three
 * builders: a live multi-lead view, a recorded multi-lead view with grid and markers, and a
 * recorded single-lead view. Each builder splits the view height into equal horizontal bands,
 * centers each lead in its band, and scales amplitude by the millimeters of chart height that half
 * a band covers. For recorded data, the horizontal scale comes from calculatePixelsPerSample,
 * which reuses the vertical pixels-per-millimeter from getPixelsPerMillimeters, so time and
 * amplitude share one millimeter size, the same size used for the grid cells.
 * calculateChartMaxSamples inverts that scale to count how many samples fit across a width.
 */
package vet.inpulse.app.shared.krafiks

import androidx.compose.ui.graphics.Color
import vet.inpulse.app.AppEcgGain
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.AreaMarker
import vet.inpulse.krafiks.GpuAreaMarkerDrawer
import vet.inpulse.krafiks.GpuLineMarkerDrawer
import vet.inpulse.krafiks.GpuPointMarkerDrawer
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.LineMarker
import vet.inpulse.krafiks.Markers
import vet.inpulse.krafiks.PointMarker
import vet.inpulse.krafiks.Waveform
import vet.inpulse.krafiks.WaveformDrawMode
import vet.inpulse.krafiks.WaveformLabel
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgSpeed
import kotlin.math.ceil

private val logger = appLogModule.getLogger("FullEcgChartsWaveformCreate")
// Total Height: 180mm

fun createOnlineMultiLeadEcgCharts(
    viewInfo: SizeAndDensity,
    selectedEcgChartData: List<OnlineEcgChartData>,
    ecgLabelColor: Color,
    ecgChartVerticalMillimeters: Int,
    ecgGain: AppEcgGain,
    isInPiPMode: Boolean,
    chartThickness: Float = 2f,
    traceColor: Color
): List<KrafiksChart> {
    val (width, height, density) = viewInfo
    val totalWaveforms = selectedEcgChartData.size
    // Each lead owns a band of height/n pixels, e.g. 1200 px and 12 leads give 100 px bands and a
    // 50 px half-band. An empty list makes this division infinite, but mapIndexed then returns an
    // empty list, so no chart is built.
    val heightOfOneWaveform = height / totalWaveforms.toFloat()
    val single_height = heightOfOneWaveform / 2f

    val normalColor = traceColor.toFloat4()
    val labelColor = ecgLabelColor.toFloat4()

    val mmTotal = ecgChartVerticalMillimeters.toFloat()
    // Millimeters of chart height covered by one half-band: 180 mm over 12 leads gives 7.5 mm, so
    // the gain below becomes gainValue / 7.5.
    val mmPerWaveform = mmTotal / totalWaveforms.toFloat() / 2f // half of the height
    return selectedEcgChartData.mapIndexed { index, ecgChartData ->
        val (labelName, data) = ecgChartData

        Waveform(data).apply {
            // Width is the full view width. The negated half-band height plus the position below
            // place the chart at the middle of its band, e.g. y = 100 * 3 + 50 = 350 for the
            // fourth lead with 100 px bands.
            setSize(width.toFloat(), -single_height)
            setPosition(0f, heightOfOneWaveform * index + single_height) // half height
            gain = ecgGain.gainValue / mmPerWaveform
            cursorSize = 40
            thickness = chartThickness
            colorMin = normalColor
            colorMax = normalColor

            // The label is left out in picture-in-picture mode. Its offsets scale with density: at
            // density 2 it is 8 px from the left, and topLeftOffsetY is the half-band minus 48 px,
            // e.g. 50 - 48 = 2.
            if (!isInPiPMode) {
                label = WaveformLabel(
                        labelName,
                        labelColor,
                        topLeftOffsetX = 4 * density.density,
                        topLeftOffsetY = single_height - 24 * density.density
                    )
            }
        }
    }
}





/**
 * Converts sampling rate and paper speed into horizontal pixels per sample, using the vertical
 * millimeter size. For example, 900 px over 180 mm is 5 px/mm, and at 500 Hz and 25 mm/s one
 * sample spans 0.002 * 25 * 5 = 0.25 px. Zero millimeters or a zero sampling rate give non-finite
 * Float results rather than an exception.
 */
fun calculatePixelsPerSample(
    heightPx: Int,
    chartHeightMillimeters: Int,
    ecgSpeed: Int,
    samplingRate: Float
): Float {
    // Calculate the size of one millimeter in pixels
    val mmInPx = getPixelsPerMillimeters(heightPx, chartHeightMillimeters)
    // Calculate the time per sample in seconds
    val samplePeriod = 1f / samplingRate
    // Pixels per sample = (time per sample) * (paper speed in mm/s) * (pixels per mm)
    return samplePeriod * ecgSpeed * mmInPx
}



/**
 * Builds static charts for recorded leads. Unlike the live charts, each chart's width follows its
 * sample count, so a recording can be wider than the view. Each chart can also carry a grid, a
 * label, and point, line and area markers taken from its data.
 */
fun createOfflineMultiLeadEcgCharts(
    viewInfo: SizeAndDensity,
    selectedEcgChartData: List<OfflineEcgChartData>,
    ecgLabelColor: Color,
    ecgSignalColor: Color,
    gridColor: Color,
    gridDivColor: Color,
    ecgSpeed: EcgSpeed,
    samplingRate: Float,
    ecgGain: AppEcgGain, // to apply proper gain
    isZoomAutomatic: Boolean,
    showLeadsLabel: Boolean,
    chartHeightMillimeters: Int = 180,
    markersColor: Color,
    drawPointMarkers: Boolean = true,
    drawLineMarkers: Boolean = true,
    drawAreaMarkers: Boolean = true,
    gridPerWaveform: Boolean = true,
    pointMarkersAllowedLeadNames: Set<String>? = null,
    chartThickness: Float = 2f,
    // markers
    pointThickness: Float = 6f,
    pointMarkerOpacity: Float = 0.85f,
    lineMarkerThickness: Float = 2f,
    lineMarkerOpacity: Float = 0.85f,
    areaMarkerOpacity: Float = 0.4f,
    gridThickness: Float = 1f
): List<KrafiksChart> {
    val (_, height, density) = viewInfo
    val totalWaveforms = selectedEcgChartData.size
    val heightOfOneWaveform = height / totalWaveforms.toFloat()

    // Pixels per millimeter taken from the height; it is used for both the cell width and the cell
    // height of the grid, so cells are square.
    val gridSize = getPixelsPerMillimeters(height, chartHeightMillimeters)

    val single_height = heightOfOneWaveform / 2f // half of the height

    val normalColor = ecgSignalColor.toFloat4()
    val labelColor = ecgLabelColor.toFloat4()

    val gridNormalColor = gridColor.toFloat4()
    val deviationColor =  gridDivColor.toFloat4()

    // Grid, Markers, and other things position should also updated
    // so calculate the pixels per sample for the ECG waveform
    val pixelsPerSample = calculatePixelsPerSample(
        heightPx = height,
        chartHeightMillimeters = chartHeightMillimeters,
        ecgSpeed = ecgSpeed.speedValue,
        samplingRate = samplingRate
    )


    val mmTotal = chartHeightMillimeters.toFloat()
    // Same derivation as for live charts, but from chartHeightMillimeters, which is 180 by
    // default.
    val mmPerWaveform = mmTotal / totalWaveforms.toFloat() / 2f // half of the height

    // One Grid instance is shared by every waveform. With gridPerWaveform false, no waveform gets
    // a grid; createGridForAll builds a grid with the same cell size from the whole view.
    val grid = if(gridPerWaveform) Grid(gridNormalColor, deviationColor, gridSize, gridSize, gridThickness,) else null

    return selectedEcgChartData.mapIndexed { index, ecgChartData ->
        val (labelName, data) = ecgChartData

        Waveform(data.data).apply {
            drawMode = WaveformDrawMode.STATIC
            // For example, 5000 samples at 0.25 px per sample make a 1250 px wide chart, whatever
            // the view width.
            setSize(data.data.storage.size * pixelsPerSample, -single_height)
            setPosition(0f, heightOfOneWaveform * index + single_height) // half height
            gain = ecgGain.gainValue / mmPerWaveform
            this.grid = grid
            thickness = chartThickness
            colorMin = normalColor
            colorMax = normalColor

            if(showLeadsLabel) {
                label = WaveformLabel(
                        labelName,
                        labelColor,
                        topLeftOffsetX = 4 * density.density,
                        topLeftOffsetY = single_height - 24 * density.density
                    )
            }

            // A null allow-list enables point markers on every lead; otherwise only leads whose
            // label is in the set get them. Line and area markers ignore this list.
            val shouldDrawPoints = drawPointMarkers &&
                (pointMarkersAllowedLeadNames == null || labelName in pointMarkersAllowedLeadNames)
            if (shouldDrawPoints) {
                addMarker(
                    Markers(
                        GpuPointMarkerDrawer,
                        data.markers.filterIsInstance<MarkerData.Point>().map {
                            PointMarker(
                                index = it.index,
                                thickness = pointThickness,
                                color = markersColor.copy(alpha = pointMarkerOpacity)
                            )
                        }
                    )
                )
            }

            if (drawLineMarkers) {
                addMarker(
                    Markers(
                        GpuLineMarkerDrawer,
                        data.markers.filterIsInstance<MarkerData.Line>().map {
                            LineMarker(
                                index = it.index,
                                thickness = lineMarkerThickness,
                                color = markersColor.copy(alpha = lineMarkerOpacity)
                            )
                        }
                    )
                )
            }

            if (drawAreaMarkers) {
                addMarker(
                    Markers(
                        GpuAreaMarkerDrawer,
                        data.markers.filterIsInstance<MarkerData.Area>().map {
                            // Start and end are the first and last stored index, so indexes must
                            // be non-empty, since first() and last() throw on an empty list. A
                            // selected area is drawn in markersColor and others keep their own
                            // color; both get areaMarkerOpacity as alpha.
                            AreaMarker(
                                start = it.indexes.first(),
                                end = it.indexes.last(),
                                color = (if (it.selected) markersColor else it.color).copy(alpha = areaMarkerOpacity),
                            )
                        }
                    )
                )
            }
        }
    }
}

/**
 * Builds one Grid whose cell size matches the per-waveform grids for the same height and
 * millimeters, to be drawn once for the whole view.
 */
fun createGridForAll(
    gridColor: Color,
    gridDivColor: Color,
    viewInfo: SizeAndDensity,
    chartHeightMillimeters: Int,
    thickness: Float = 1f
): Grid {
    val gridNormalColor = gridColor.toFloat4()
    val deviationColor =  gridDivColor.toFloat4()
    // Uses heightPx directly, matching the height that the chart builders destructure from
    // viewInfo.
    val gridSize = getPixelsPerMillimeters(viewInfo.heightPx, chartHeightMillimeters)
    return Grid(gridNormalColor, deviationColor, gridSize, gridSize, thickness)
}


/**
 * Bands are counted from verticalLines rather than from the list size. Fewer leads than
 * verticalLines leave the lower bands empty, and any lead at index verticalLines or higher is
 * positioned below the view height. These charts get no grid and no label. Area markers are off by
 * default and always use markersColor, ignoring each area's own color and selection.
 */
fun createOfflineSingleLeadEcgChart(
    viewInfo: SizeAndDensity,
    selectedEcgChartData: List<OfflineEcgChartData>,
    verticalLines: Int,
    chartHeightMillimeters: Int,
    ecgSpeed: EcgSpeed,
    samplingRate: Float,
    ecgGain: AppEcgGain,
    markersColor: Color,
    isZoomAutomatic: Boolean,
    drawPointMarkers: Boolean = true,
    drawLineMarkers: Boolean = true,
    drawAreaMarkers: Boolean = false,
    chartThickness: Float = 2f,
    pointThickness: Float = 6f,
    lineMarkerThickness: Float = 2f,
    pointMarkerOpacity: Float = 0.85f,
    lineMarkerOpacity: Float = 0.85f,
    areaMarkerOpacity: Float = 0.4f,
    ecgSignalColor: Color
): List<KrafiksChart> {
    val (_, height) = viewInfo
    val heightOfOneWaveform = height / verticalLines.toFloat()
    val single_height = heightOfOneWaveform / 2f
    val normalColor = ecgSignalColor.toFloat4()

    // Pixels per sample for the ECG waveform
    val pixelsPerSample = calculatePixelsPerSample(
        heightPx = height,
        chartHeightMillimeters = chartHeightMillimeters,
        ecgSpeed = ecgSpeed.speedValue,
        samplingRate = samplingRate
    )

    val mmTotal = chartHeightMillimeters.toFloat()
    // For example, 180 mm with 4 verticalLines gives 22.5 mm per half-band.
    val mmPerWaveform = mmTotal / verticalLines.toFloat() / 2f

    return selectedEcgChartData.mapIndexed { index, data ->
        Waveform(data.data.data).apply {
            drawMode = WaveformDrawMode.STATIC
            // Only the single-lead charts set clipBounds.
            clipBounds = true
            setSize(data.data.data.storage.size * pixelsPerSample, -single_height)
            setPosition(0f, heightOfOneWaveform * index + single_height)
            gain = ecgGain.gainValue / mmPerWaveform
            thickness = chartThickness
            colorMin = normalColor
            colorMax = normalColor

            if (drawPointMarkers) {
                addMarker(
                    Markers(
                        GpuPointMarkerDrawer,
                        data.data.markers.filterIsInstance<MarkerData.Point>().map {
                            PointMarker(
                                index = it.index,
                                thickness = pointThickness,
                                color = markersColor.copy(alpha = pointMarkerOpacity)
                            )
                        }
                    )
                )
            }

            if (drawLineMarkers) {
                addMarker(
                    Markers(
                        GpuLineMarkerDrawer,
                        data.data.markers.filterIsInstance<MarkerData.Line>().map {
                            LineMarker(
                                index = it.index,
                                thickness = lineMarkerThickness,
                                color = markersColor.copy(alpha = lineMarkerOpacity)
                            )
                        }
                    )
                )
            }

            if (drawAreaMarkers) {
                addMarker(
                    Markers(
                        GpuAreaMarkerDrawer,
                        data.data.markers.filterIsInstance<MarkerData.Area>().map {
                            AreaMarker(
                                start = it.indexes.first(),
                                end = it.indexes.last(),
                                color = markersColor.copy(alpha = areaMarkerOpacity)
                            )
                        }
                    )
                )
            }

        }
    }
}



/**
 * Counts how many samples fit across widthPx at the given speed and rate, rounding up so a partial
 * sample still counts. With 5 px/mm, 500 Hz and 25 mm/s, 1000 px holds 1000 / 0.25 = 4000 samples.
 */
fun calculateChartMaxSamples(
    speed: Int,
    samplingRate: Float,
    heightPx: Int,
    widthPx: Int,
    availableMillimetersInVertical: Int
): Int {
    val pixelPerMillis = getPixelsPerMillimeters(heightPx, availableMillimetersInVertical)
    val timePeriod = 1/samplingRate
    // Despite its name, this product is pixels per sample, the same value calculatePixelsPerSample
    // returns for these inputs.
    val secondsPerPixel = timePeriod * speed * pixelPerMillis
    val totalAvailableSeconds = widthPx / secondsPerPixel
    return ceil(totalAvailableSeconds).toInt()
}


/**
 * Inputs are integers but the result is a Float, e.g. 1000 px over 180 mm is about 5.56 px/mm.
 * Zero millimeters gives an infinite or NaN result instead of throwing.
 */
fun getPixelsPerMillimeters(heightPx: Int, millimeters: Int): Float {
    return heightPx.toFloat() / millimeters
}
