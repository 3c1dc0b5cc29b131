/*
 * Builds the ordered list of charts for the monitor summary. It takes the first visibleChartsCount
 * entries of chartPriorities and configures one chart per type: a Waveform for ECG, PPG, HRV and
 * capnography, or the caller's chart for NIBP. Each chart is placed in lane index and appended to
 * waveforms. Both ECG leads share createEcgWaveform. An ECG type whose lead has no data adds
 * nothing. The list can therefore be shorter than visibleChartsCount, while later charts still
 * take the lane of their own priority position.
 */
package vet.inpulse.app.acquisition.monitor.utils

import androidx.compose.ui.graphics.Color
import dev.romainguy.kotlin.math.Float4
import kotlin.math.abs
import kotlin.math.max
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.Waveform
import vet.inpulse.krafiks.WaveformDrawMode
import vet.inpulse.krafiks.WaveformLabel
import vet.inpulse.krafiks.toFloat4

fun createMonitorSummaryCharts(
    sizeAndDensity: SizeAndDensity,
    chartPriorities: List<MonitorAcquisitionChartType>,
    chartsConfig: ChartSettingsData,
    ecgGain: Int,
    ecgChartVerticalMillimeters: Int,
    ppgChartLimits: Pair<Float, Float>?,
    ppgChartIrData: WaveformData.Dynamic,
    ecgChartData: Map<EcgLead, OnlineEcgChartData>,
    acquisitionColors: AcquisitionColors,
    hrvChartData: WaveformData.Dynamic,
    hrvSource: HrvSource,
    gridColorMin: Color,
    nibpAutomaticKrafiksChartBuilder: (cursorSize: Int) -> KrafiksChart,
    capnoChartData: WaveformData.Dynamic,
    capnoMaxAxis: Float,
    gridColorMax: Color,
    fcText: String,
    pulseText: String,
    capnoText: String,
    visibleChartsCount: Int,
    showLabels: Boolean,
    cursorSize: Int = 40
): List<KrafiksChart> {
    // Only the height is used here; width and density reach the charts through
    // configurePositionAndSizeAccordingToIndex.
    val (_, h) = sizeAndDensity
    val waveforms = mutableListOf<KrafiksChart>()
    // Lanes are equal slices of the height: h = 900 with 3 visible charts gives 300 px. With
    // visibleChartsCount 0 the value is not finite, but take(0) then builds nothing.
    val laneHeightPx = h.toFloat() / visibleChartsCount
    // index is the position in the priority list, not in waveforms, so a skipped ECG lead leaves
    // its lane empty instead of shifting later charts up.
    chartPriorities.take(visibleChartsCount)
        .forEachIndexed { index, type ->
            when (type) {
                // Missing D1 data makes let return null, so no chart is added for this entry.
                MonitorAcquisitionChartType.ECG_D1 -> ecgChartData[EcgLead.D1]?.let { onlineChartData ->
                    createEcgWaveform(
                        ecgChartVerticalMillimeters = ecgChartVerticalMillimeters,
                        acquisitionColors = acquisitionColors,
                        cursorSize = cursorSize,
                        ecgGain = ecgGain,
                        showLabels = showLabels,
                        chartsConfig = chartsConfig,
                        index = index,
                        sizeAndDensity = sizeAndDensity,
                        visibleChartsCount = visibleChartsCount,
                        waveforms = waveforms,
                        onlineChartData = onlineChartData
                    )
                }

                MonitorAcquisitionChartType.ECG_D2 -> ecgChartData[EcgLead.D2]?.let { onlineChartData ->
                    createEcgWaveform(
                        ecgChartVerticalMillimeters = ecgChartVerticalMillimeters,
                        acquisitionColors = acquisitionColors,
                        cursorSize = cursorSize,
                        ecgGain = ecgGain,
                        showLabels = showLabels,
                        chartsConfig = chartsConfig,
                        index = index,
                        sizeAndDensity = sizeAndDensity,
                        visibleChartsCount = visibleChartsCount,
                        waveforms = waveforms,
                        onlineChartData = onlineChartData
                    )
                }

                // The PPG gain is derived from the signal limits, not from a fixed scale.
                MonitorAcquisitionChartType.PPG_IR -> {
                    val color = acquisitionColors.ppg.toFloat4()
                    Waveform(data = ppgChartIrData.data).also { chart ->
                        chart.cursorSize = cursorSize / 2
                        // The gain scales the larger absolute limit plus 15% to 1: limits (-2, 5)
                        // give peak 5, target 5.75 and gain ≈ 0.174, so the peak reaches about 87%
                        // of the unit range. Null limits leave gain at 1.
                        chart.gain = ppgChartLimits?.let { (min, max) ->
                            val peakAmplitude = max(abs(max), abs(min))
                            val targetAmplitude = peakAmplitude * 1.15f // 15% extra space to not touch bounds
                            (1f / targetAmplitude)
                        } ?: 1.0f
                        if (showLabels) {
                            chart.label =
                                WaveformLabel(
                                    label = "PPG",
                                    color = color
                                )
                        }
                        chart.thickness =
                            chartsConfig.chartThickness.value
                        chart.colorMin = color
                        chart.colorMax = color
                        chart.clipBounds = true
                        chart.configurePositionAndSizeAccordingToIndex(index, sizeAndDensity, visibleChartsCount)
                        waveforms.add(chart)
                    }
                }

                // HRV scrolls, while every other chart here keeps the Waveform's default draw
                // mode.
                MonitorAcquisitionChartType.HRV_AUTO -> {
                    Waveform(data = hrvChartData.data).also { chart ->
                        chart.cursorSize = cursorSize
                        chart.drawMode = WaveformDrawMode.SCROLL
                        // Color and label follow the source of the rate: the ECG color with
                        // fcText, or the PPG color with pulseText.
                        val color = when (hrvSource) {
                            HrvSource.ECG -> acquisitionColors.ecg.toFloat4()
                            HrvSource.PPG -> acquisitionColors.ppg.toFloat4()
                        }
                        if (showLabels) {
                            chart.label =
                                when (hrvSource) {
                                    HrvSource.ECG -> WaveformLabel(
                                        label = fcText,
                                        color = color
                                    )

                                    HrvSource.PPG -> WaveformLabel(
                                        label = pulseText,
                                        color = color
                                    )
                                }
                        }
                        chart.thickness =
                            chartsConfig.chartThickness.value
                        chart.colorMin = color
                        chart.colorMax = color
                        chart.clipBounds = true
                        // The baseline is moved to mid-lane, e.g. 150 px for a 300 px lane.
                        chart.dataOffsetY = laneHeightPx / 2f
                        // A fixed gain, unlike PPG and capnography, whose gains derive from
                        // limits.
                        chart.gain = 0.0125f
                        // Square grid cells sized so two fit in the lane height: a 300 px lane
                        // gives 149.5 px divisions on both axes.
                        val gridDiv = ((laneHeightPx - 1) / 2f)
                        chart.grid =
                            Grid(
                                colorMinor = gridColorMin.toFloat4(),
                                colorMajor = gridColorMax.toFloat4(),
                                divsXPx = gridDiv,
                                divsYPx = gridDiv,
                                thickness = chartsConfig.gridThickness.value
                            )
                        chart.configurePositionAndSizeAccordingToIndex(index, sizeAndDensity, visibleChartsCount)
                        waveforms.add(chart)
                    }
                }

                MonitorAcquisitionChartType.NIBP_AUTO -> {
                    nibpAutomaticKrafiksChartBuilder.invoke(cursorSize).also { chart ->
                        chart.configurePositionAndSizeAccordingToIndex(index, sizeAndDensity, visibleChartsCount)
                        waveforms.add(chart)
                    }
                }

                // The capnography chart is filled and clamped to the range 0 to capnoMaxAxis, with
                // a gradient from capnoMin to capnoMax.
                MonitorAcquisitionChartType.CAPNO -> {
                    Waveform(data = capnoChartData.data).also { chart ->
                        chart.cursorSize = cursorSize
                        chart.filled = true
                        chart.valueMin = 0f
                        chart.valueMax = capnoMaxAxis
                        // The gain spans the axis range over two units: capnoMaxAxis = 50 gives
                        // 0.04. A capnoMaxAxis of 0 makes this and the grid size non-finite.
                        chart.gain = 2f / capnoMaxAxis
                        chart.dataOffsetY = laneHeightPx / 2f
                        chart.colorMin = acquisitionColors.capnoMin.toFloat4()
                        chart.colorMax = acquisitionColors.capnoMax.toFloat4()
                        if (showLabels) {
                            // The label reuses the chart's max color so it matches the top of the
                            // gradient.
                            chart.label =
                                WaveformLabel(
                                    label = capnoText,
                                    color = chart.colorMax
                                )
                        }
                        chart.thickness =
                            chartsConfig.chartThickness.value
                        chart.clipBounds = true
                        chart.filled = true
                        // One grid division per 10 axis units: a 300 px lane with capnoMaxAxis 50
                        // gives 5 divisions of 59.8 px, also used horizontally.
                        val gridYPx = ((laneHeightPx - 1) / (capnoMaxAxis / 10f))
                        chart.grid =
                            Grid(
                                colorMinor = gridColorMin.toFloat4(),
                                colorMajor = gridColorMax.toFloat4(),
                                divsXPx = gridYPx,
                                divsYPx = gridYPx,
                                thickness = chartsConfig.gridThickness.value,
                            )
                        chart.configurePositionAndSizeAccordingToIndex(index, sizeAndDensity, visibleChartsCount)
                        waveforms.add(chart)
                    }
                }
            }
        }
    // Charts are returned in priority order, skipping absent ECG leads.
    return waveforms
}

/**
 * Appends a configured ECG Waveform to the caller's waveforms list instead of returning it. Both
 * ECG branches of createMonitorSummaryCharts call it, and only when the lead's data exists.
 */
private fun createEcgWaveform(
    ecgChartVerticalMillimeters: Int,
    acquisitionColors: AcquisitionColors,
    cursorSize: Int,
    ecgGain: Int,
    showLabels: Boolean,
    chartsConfig: ChartSettingsData,
    index: Int,
    sizeAndDensity: SizeAndDensity,
    visibleChartsCount: Int,
    waveforms: MutableList<KrafiksChart>,
    onlineChartData: OnlineEcgChartData
) {
    // The vertical millimetres are split in half, e.g. 20 mm gives 10 mm per half-wave.
    val mmPerWave = ecgChartVerticalMillimeters / 2f
    val color: Float4 = acquisitionColors.ecg.toFloat4()
    Waveform(
        data = onlineChartData.data
    ).also { chart ->
        chart.cursorSize = cursorSize
        // The gain is ecgGain over that half-height: ecgGain 10 with 20 mm gives 1. A value of 0
        // for ecgChartVerticalMillimeters gives an infinite gain.
        chart.gain = ecgGain / mmPerWave
        // The label names the lead from the data itself, e.g. "ECG D2", and shares the trace
        // color.
        if (showLabels) {
            chart.label =
                WaveformLabel(
                    label = "ECG ${onlineChartData.leadName}",
                    color = color
                )
        }
        chart.thickness = chartsConfig.chartThickness.value
        chart.colorMin = color
        chart.colorMax = color
        chart.clipBounds = true
        // The lane comes from the caller's priority index, not from the ECG lead.
        chart.configurePositionAndSizeAccordingToIndex(index, sizeAndDensity, visibleChartsCount)
        waveforms.add(chart)
    }
}
