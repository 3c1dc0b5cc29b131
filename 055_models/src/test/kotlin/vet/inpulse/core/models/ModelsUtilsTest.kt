/*
 * Checks several model helpers by their output for fixed inputs. It covers the lookup from a
 * stored grid frequency number to its enum entry, the default filter pipeline built for that
 * frequency, histogram bucketing, the padded time-axis bounds of the anesthetic chart, the chart's
 * value range, and the unit text of a drug infusion. A change to any of their rounding, bucketing
 * or filtering rules shows up here as a failed assertion.
 */
package vet.inpulse.core.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.InfusionTimeUnit
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMaxValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMinValue
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.core.models.utils.histogram

class ModelsUtilsTest {
    @Test
    fun `stored grid frequencies map back to their entry and the default pipeline notches it`() {
        assertEquals(UtilityFrequency._50Hz, UtilityFrequency.parseValue(50))
        assertEquals(UtilityFrequency._60Hz, UtilityFrequency.parseValue(60))
        // A number that matches no grid frequency maps to UNKNOWN rather than throwing.
        assertEquals(UtilityFrequency.UNKNOWN, UtilityFrequency.parseValue(0))

        // The cast asserts that the default pipeline is the V1 variant; any other variant fails
        // the test here with a ClassCastException.
        val pipeline = FilterPipeline.default(UtilityFrequency._50Hz) as FilterPipeline.V1
        // single() also checks that there is exactly one notch filter, and its frequency must
        // equal the 50 Hz grid.
        val notch = pipeline.filters.filterIsInstance<FilterDefinition.Notch>().single()
        assertEquals(50f, notch.notchFrequency)
        assertEquals(3, pipeline.filters.filterIsInstance<FilterDefinition.Butter>().size)
    }

    @Test
    fun `histogram puts edge values in the higher bucket and clamps the rest`() {
        // Buckets of 15 from 60 start at 60, 75 and 90. 60 and 70 fall in the 60 bucket, 75 and 90
        // sit on edges and go into their own buckets, and 100 lands in the 90 bucket, which gives
        // counts of 2, 1 and 2.
        val data = listOf(60, 70, 75, 90, 100).histogram(step = 15, minValue = 60, maxValue = 100)
        assertEquals(listOf(60, 75, 90), data.absoluteData.map { it.firstBPM })
        assertEquals(listOf(2, 1, 2), data.absoluteData.map { it.count })
        assertEquals(5, data.totalElements)
    }

    @Test
    fun `chart time axis bounds are padded and aligned to five minute ticks`() {
        // The nearest five-minute ticks around 10:07:30 are 10:05 and 10:10. Each bound moves one
        // tick beyond the nearest one, to 10:00 and 10:15.
        val t = Instant.parse("2024-01-01T10:07:30Z").toEpochMilliseconds()
        assertEquals(Instant.parse("2024-01-01T10:00:00Z").toEpochMilliseconds(), findLowerBound(t))
        assertEquals(Instant.parse("2024-01-01T10:15:00Z").toEpochMilliseconds(), findUpperBound(t))
    }

    @Test
    fun `chart value range skips an empty heart rate series and a zero reading`() {
        // The single heart rate series is empty, and the spo2 reading of 0 is left out. Both the
        // maximum and the minimum therefore come from the one remaining value, 95.
        val data = AnestheticReportChartData.V1(
            nibpResults = listOf(), drugInfusions = mapOf(), monitorEvents = listOf(),
            hrv = listOf(listOf()),
            spo2 = listOf(TimedValue(0L, 0f), TimedValue(1L, 95f)),
            temperatures1 = listOf(), etco2 = listOf(), respRate = listOf(),
        )
        assertEquals(95f, data.calculateMaxValue())
        assertEquals(95f, data.calculateMinValue())
    }

    @Test
    fun `an infusion shows its dosage unit`() {
        val infusion = DrugInfusionElement(
            timestamp = 0, id = null, continuous = true, amount = 2f, drugId = 1, finalTime = null,
            timeUnit = InfusionTimeUnit.HOURS, dosageUnit = DrugDosageUnit.MG_PER_KG,
        )
        // The MG_PER_KG dosage unit is shown as the text mg/kg.
        assertEquals("mg/kg", infusion.readableUnit)
    }
}
