/*
 * Renders the anesthetic report chart offscreen and checks what it paints and the texts it
 * exposes. chartData builds one hour of V1 report data with every series empty unless given, and
 * testConfig gives four series colours that appear nowhere else on the chart. render draws that
 * data onto a white page, advances frame time, copies the pixels into an ARGB array and collects
 * the semantic texts. The tests then count pixels near each series colour with count, or compare
 * the collected texts, to check which parts were drawn.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.datetime.TimeZone
import org.jetbrains.skia.Bitmap
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes

/** Draws the whole chart offscreen and looks at the pixels it paints. */
class AnestheticReportChartViewRenderTest {

    private val start = 1_709_287_200_000L // 2024-03-01T10:00:00Z
    /**
     * Epoch milliseconds a number of minutes from start; for example, at(-20) is 20 × 60,000 =
     * 1,200,000 ms before it.
     */
    private fun at(minutes: Int) = start + minutes.minutes.inWholeMilliseconds

    // Colours that nothing else on the chart uses, so a pixel of one of them belongs to its series.
    private val hrvColor = Color(0xFFFF00FF)
    private val spo2Color = Color(0xFF00FFFF)
    private val temperatureColor = Color(0xFFFF8000)
    private val drugInfusionColor = Color(0xFF8000FF)

    /**
     * The first and last data times are fixed at minute 0 and minute 60 whatever the points are,
     * and EtCO2 and respiratory rate are always empty here.
     */
    private fun chartData(
        hrv: List<List<TimedValue<Float>>> = emptyList(),
        spo2: List<TimedValue<Float>> = emptyList(),
        nibp: List<ReportNibpResult> = emptyList(),
        events: List<AnestheticReportMonitorEvent> = emptyList(),
        drugs: Map<String, List<AnestheticReportDrugInfusion>> = emptyMap(),
        temperatures1: List<TimedValue<Float>> = emptyList(),
    ) = AnestheticReportChartData.V1(
        nibpResults = nibp,
        drugInfusions = drugs,
        monitorEvents = events,
        hrv = hrv,
        spo2 = spo2,
        temperatures1 = temperatures1,
        etco2 = emptyList(),
        respRate = emptyList(),
        firstDataTime = at(0),
        lastDataTime = at(60),
    )

    /** ARGB of every pixel of the chart drawn on a white page; the texts it shows go into [texts]. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun render(data: AnestheticReportChartData, texts: MutableList<String> = mutableListOf()): IntArray {
        // At density 1 one dp is one pixel, so the page is 1000 by 1400 pixels, or 1,400,000 in
        // all.
        val scene = ImageComposeScene(1000, 1400, Density(1f)) {
            MaterialTheme {
                Box(Modifier.fillMaxSize().background(Color.White)) {
                    AnestheticReportChartView(
                        modifier = Modifier.fillMaxWidth(),
                        chartData = data,
                        timeZone = TimeZone.UTC,
                        config = testConfig(),
                    )
                }
            }
        }
        try {
            // The plots animate in, and the lanes measure their plot height on the first frame, so
            // the picture is taken a few seconds of frame time later.
            scene.render(0)
            // Frame times are in nanoseconds, so these frames fall at 0.5 s, 2 s and finally 5 s.
            scene.render(500_000_000)
            scene.render(2_000_000_000)
            val bitmap = Bitmap.makeFromImage(scene.render(5_000_000_000))
            // With merging off, each node's own texts are read separately, so every legend label
            // shows up as its own entry.
            texts += scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            // Pixels are laid out row by row: index i is x = i % width and y = i / width, so with
            // width 1000, i = 2005 is (5, 2).
            return IntArray(bitmap.width * bitmap.height) { bitmap.getColor(it % bitmap.width, it / bitmap.width) }
        } finally {
            // Closing in finally releases the scene even when rendering or reading the bitmap
            // throws.
            scene.close()
        }
    }

    /**
     * testConfig is called inside the scene's content lambda, so it runs within the composition.
     */
    @Composable
    private fun testConfig() = AnestheticReportChartConfig.default().let {
        it.copy(
            colors = it.colors.copy(
                hrv = hrvColor,
                spo2 = spo2Color,
                temperature = temperatureColor,
                drugInfusion = drugInfusionColor,
            )
        )
    }

    /** Pixels of [color], allowing for the blending of anti-aliased edges with the white page. */
    private fun IntArray.count(color: Color): Int {
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. Each channel may
        // differ by at most 40: against FF00FF, a pixel with green 0x28 still counts, while one
        // with green 0x29 does not.
        val target = color.toArgb()
        return count { pixel ->
            (0..16 step 8).all { shift ->
                kotlin.math.abs((pixel shr shift and 0xFF) - (target shr shift and 0xFF)) <= 40
            }
        }
    }

    @Test
    fun fullReportDrawsEverySection() {
        val pixels = render(
            chartData(
                hrv = listOf((0..60 step 5).map { TimedValue(at(it), 80f + it % 20) }),
                spo2 = (0..60 step 10).map { TimedValue(at(it), 97f) },
                nibp = listOf(
                    ReportNibpResult.V1(
                        at(15),
                        BloodPressures(BloodPressure.Systolic(120), BloodPressure.Mean(90), BloodPressure.Diastolic(70)),
                    )
                ),
                events = listOf(
                    AnestheticReportMonitorEvent.V1(MonitorEventType.SURGERY_START, "Start", at(5)),
                    AnestheticReportMonitorEvent.V1(MonitorEventType.CUSTOM, "Note", at(30)),
                ),
                // The bolus comes before the first data time, so the time axis is widened for it.
                drugs = mapOf(
                    "Propofol" to listOf(
                        AnestheticReportDrugInfusion.V1("2 mg", at(-20)),
                        AnestheticReportDrugInfusion.V1("5 mL/h", at(10), at(40)),
                    )
                ),
                temperatures1 = (0..60 step 15).map { TimedValue(at(it), 37.5f) },
            )
        )

        // Over 10,000 of the 1,400,000 pixels must be non-white, which rules out a mostly blank
        // chart.
        assertTrue(pixels.count { it != Color.White.toArgb() } > 10_000, "little was drawn")
        assertTrue(pixels.count(hrvColor) > 0, "no heart rate symbol")
        assertTrue(pixels.count(spo2Color) > 0, "no SpO2 symbol")
        assertTrue(pixels.count(temperatureColor) > 0, "no temperature icon")
        assertTrue(pixels.count(drugInfusionColor) > 0, "no drug infusion icon")
    }

    @Test
    fun onlyTheSeriesWithDataAreDrawn() {
        // A single point gives the pixel count of one heart rate symbol, which the next render is
        // measured against.
        val onePoint = render(chartData(hrv = listOf(listOf(TimedValue(at(10), 90f)))))
        val pixels = render(
            chartData(hrv = listOf(listOf(TimedValue(at(10), 90f)), listOf(TimedValue(at(20), 95f), TimedValue(at(30), 85f))))
        )

        // Every point of every heart rate list gets its symbol.
        assertTrue(onePoint.count(hrvColor) > 0, "no heart rate symbol")
        // The second render holds three points across two lists; needing at least twice the
        // one-point count allows for symbols that overlap or are clipped.
        assertTrue(pixels.count(hrvColor) >= 2 * onePoint.count(hrvColor), "heart rate points missing")
        // Series left empty must paint none of their colours, so nothing is drawn for them.
        assertEquals(0, pixels.count(spo2Color))
        assertEquals(0, pixels.count(temperatureColor))
        assertEquals(0, pixels.count(drugInfusionColor))
    }

    @Test
    fun heartRateListsHoldingNoPointsDrawNothing() {
        // Every pixel must stay white, so not even axes or grid lines may be drawn when the only
        // lists are empty.
        val pixels = render(chartData(hrv = listOf(emptyList(), emptyList())))

        assertTrue(pixels.all { it == Color.White.toArgb() }, "an empty report drew something")
    }

    @Test
    fun theBloodPressureLegendNamesEachOfItsThreeMarks() {
        val texts = mutableListOf<String>()
        val pressures = BloodPressures(BloodPressure.Systolic(120), BloodPressure.Mean(90), BloodPressure.Diastolic(70))
        render(chartData(nibp = listOf(ReportNibpResult.V1(at(15), pressures))), texts)

        // Only texts ending in " pressure" are kept, and they must appear once each, in the order
        // systolic, mean, diastolic.
        assertEquals(listOf("Systolic pressure", "Mean pressure", "Diastolic pressure"), texts.filter { it.endsWith(" pressure") })
    }
}
