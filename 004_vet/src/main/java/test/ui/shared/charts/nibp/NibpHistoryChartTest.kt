/*
 * Opens a desktop window that draws ten randomly generated NIBP measurements inside the krafiks
 * chart stack. main sets up logging and passes the generated list to HistoryChartInsideKrafiks.
 * That composable waits for AcquisitionChartsView to report its pixel size through onResized. It
 * then splits the area into two stacked ComposeChart regions and wraps them in a WaveformViewState
 * for the view to draw. Each resize replaces the size state, which rebuilds the chart list and
 * then the waveform state, in that order.
 */
package test.ui.shared.charts.nibp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.singleWindowApplication
import kotlinx.coroutines.GlobalScope
import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.nibp.charts.NibpHistoryChart
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.krafiks.ComposeChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.addStdoutOutput

fun main() {
    // The logger runs on GlobalScope, so its coroutines live for the whole process; stdout output
    // is attached after init.
    InpulseLogger.init(GlobalScope)
    InpulseLogger.addStdoutOutput()

    // No dedicated view log module exists; the application module carries the chart logs.
    appLogModule.level = LogLevel.DEBUG

    singleWindowApplication {
        HistoryChartInsideKrafiks(createNibpHistoryData(), showFps = true)
    }
}

@Composable
fun HistoryChartInsideKrafiks(
    nibpList: Collection<NibpMeasurementSummary>,
    modifier: Modifier = Modifier,
    showFps: Boolean
) {
    // Holds null until the first onResized call, and no charts are built while it is null or
    // either side is zero pixels.
    val viewInfo = remember { mutableStateOf<SizeAndDensity?>(null) }
    // Keyed on the size value, so every resize creates new ComposeChart instances instead of
    // resizing the old ones.
    val charts by remember(viewInfo.value) {
        derivedStateOf {
            val info = viewInfo.value
            if (info == null || info.widthPx == 0 || info.heightPx == 0) {
                emptyList()
            } else {
                val (w, h, density) = info
                // Top half: placeholder chart, bottom half: the NIBP history chart
                val chart1 = ComposeChart {
                }.apply {
                    setPosition(0f, 0f)
                    setSize(w.toFloat(), h / 2f)
                }

                val chart2 = ComposeChart {
                    NibpHistoryChart(nibpList = nibpList, false, modifier = modifier.fillMaxSize())
                }.apply {
                    // The two charts split the height evenly; in an 800x600 view the first covers
                    // y 0 to 300 and this one covers y 300 to 600.
                    setPosition(0f, h / 2f)
                    setSize(w.toFloat(), h / 2f)
                }

                listOf(chart1, chart2)
            }
        }
    }
    // Keyed on the chart list, so a rebuilt list yields a new WaveformViewState with a gray
    // background.
    val waveform by remember(charts) {
        derivedStateOf {
            WaveformViewState(
                charts = charts,
                backgroundColor = Color.Gray.toFloat4()
            )
        }
    }

    // onResized writes viewInfo, which drives the chart rebuild above.
    AcquisitionChartsView(
        state = waveform,
        onResized = { viewInfo.value = it },
        modifier = modifier,
        showFps = showFps,
    )
}

/**
 * The random values are unseeded, so each run shows different readings within the given ranges.
 */
private fun createNibpHistoryData(): List<NibpMeasurementSummary> {
    var time = Instant.parse("2022-01-01T11:45:34Z")
    return buildList {
        repeat(10) {
            add(
                NibpMeasurementSummary(
                    time.toEpochMilliseconds(),
                    BloodPressures(
                        BloodPressure.Systolic(Random.nextInt(120..140)),
                        BloodPressure.Mean(Random.nextInt(90..100)),
                        BloodPressure.Diastolic(Random.nextInt(60..80))
                    ),
                    PulsePerMinute(Random.nextInt(50..100))
                )
            )

            // The time advances after each add, so the first entry sits at the start instant and
            // the tenth sits 27 minutes later.
            time += 3.minutes
        }
    }
}
