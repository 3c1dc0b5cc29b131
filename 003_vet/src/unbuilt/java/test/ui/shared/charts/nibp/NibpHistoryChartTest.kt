/*
 * Opens a desktop window that draws an NIBP history chart and a title bar inside an offscreen GL
 * scope, using ten generated measurements. main sets up logging, then composes
 * HistoryChartInsideKrafiks. That composable waits for AcquisitionChartsView to report a size,
 * then splits the area into two ComposeChart panels stacked vertically. The panels are wrapped in
 * a WaveformViewState. Each size report writes viewInfo, which rebuilds the charts and, in turn,
 * the waveform state.
 */
package test.ui.shared.charts.nibp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.singleWindowApplication
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.GlobalScope
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.app.shared.nibp.charts.NibpHistoryChart
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.views.viewLogModule
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.krafiks.ComposeChart
import vet.inpulse.krafiks.OffscreenGlScope
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.log.DefaultLoggerFormatter
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.StdoutLoggerOutput

fun main() {
    // The logger is initialised on GlobalScope first, then a console output is added and the view
    // log module is set to DEBUG, all before the window is composed.
    InpulseLogger.init(GlobalScope)
    InpulseLogger.addOutput("console", StdoutLoggerOutput(DefaultLoggerFormatter()))
    viewLogModule.setLevel(LogLevel.DEBUG)
    return singleWindowApplication {
        HistoryChartInsideKrafiks(
            nibpList = remember { createNibpHistoryData() },
            modifier = Modifier,
            showFps = true,
        )
    }
}

@Composable
fun HistoryChartInsideKrafiks(nibpList: Collection<NibpMeasurementSummary>, modifier: Modifier = Modifier, showFps: Boolean) {
    // Stays null until the size callback below first fires; until then no charts are built.
    var viewInfo by remember { mutableStateOf<SizeAndDensity?>(null) }

    // Title chart on the top half, history chart on the bottom half
    val charts by remember(viewInfo) {
        derivedStateOf {
            // A null or zero-sized view yields null, and orEmpty turns that into an empty chart
            // list, so nothing is positioned with a zero extent.
            viewInfo?.takeIf { it.widthPx != 0 && it.heightPx != 0 }?.let { (width, height) ->
                listOf(
                    ComposeChart {
                        Text(
                            text = "Nibp mesurements history",
                            fontSize = 18.sp,
                            color = Color.LightGray,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.background(Color(0xFF202020))
                                .graphicsLayer {
                                    // Only the title text is mirrored vertically; the history
                                    // chart below gets no such flip.
                                    scaleY = -1f
                                }
                                .padding(vertical = 2.dp)
                                .fillMaxWidth(),
                        )
                    }.apply {
                        // The title panel takes the first half of the height; with height 600 it
                        // spans y 0 to 300.
                        setPosition(0f, 0f)
                        setSize(width, height / 2f)
                    },

                    ComposeChart {
                        NibpHistoryChart(
                            nibpMeasurements = nibpList,
                            inverseColors = false,
                            modifier = modifier
                                .fillMaxSize(),
                        )
                    }.apply {
                        // Starts where the title panel ends, so with height 600 it spans y 300 to
                        // 600 and the panels do not overlap.
                        setPosition(0f, height / 2f)
                        setSize(width, height / 2f)
                    },
                )
            }.orEmpty()
        }
    }

    // Keyed on the chart list, so a new WaveformViewState is created only when the charts are
    // rebuilt.
    val waveform by remember(charts) {
        derivedStateOf {
            WaveformViewState(
                charts = charts,
                backgroundColor = Color.Gray.toFloat4(),
            )
        }
    }

    OffscreenGlScope {
        // Remembering the lambda keeps the same callback instance across recompositions.
        val onSizeChange = remember { { newSize: SizeAndDensity -> viewInfo = newSize } }
        AcquisitionChartsView(waveform, onSizeChange, modifier, showFps)
    }
}

/**
 * Every call produces fresh random data; main wraps it in remember so the list is built once.
 */
private fun createNibpHistoryData(): List<NibpMeasurementSummary> = buildList {
    val initial = Instant.parse("2022-01-01T11:45:34Z")
    // Entry i is stamped 3·i minutes after the initial instant, so entry 4 falls 12 minutes later.
    // Each value is drawn independently from an inclusive range, so the mean is not derived from
    // systolic and diastolic.
    repeat(10) {
        add(
            NibpMeasurementSummary(
                timeStamp = (initial + it.toDuration(DurationUnit.MINUTES) * 3).toEpochMilliseconds(),
                bloodPressures = BloodPressures(
                    systolic = BloodPressure.Systolic(Random.nextInt(120..140)),
                    mean = BloodPressure.Mean(Random.nextInt(90..100)),
                    diastolic = BloodPressure.Diastolic(Random.nextInt(60..80)),
                ),
                pulse = PulsePerMinute(Random.nextInt(50..100)),
            )
        )
    }
}
