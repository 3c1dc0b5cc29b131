/*
 * Exercises the NIBP models with hand-built inputs. It checks the report builder's summary strings
 * and fallbacks, the slope and duration helpers of NibpCalculator, and the ordering rule for the
 * three blood pressure indexes. The helpers fix everything except the values each test checks, so
 * a failing assertion points at one rule.
 */
package vet.inpulse.core.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.core.models.report.nibp.NibpReportDataBuilder
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.US

class NibpModelsTest {
    private fun indexes(s: Int, m: Int, d: Int) =
        BloodPressureIndexes(BloodPressureIndex.Systolic(s), BloodPressureIndex.Mean(m), BloodPressureIndex.Diastolic(d))

    /**
     * Every result gets indexes 100, 300 and 500 and a trim range of 0 to 900; only the time, the
     * three pressures and the deleted flag vary.
     */
    private fun result(time: Long, systolic: Int, mean: Int, diastolic: Int, deleted: Boolean = false) = NibpResultElement(
        id = Uuid.random(),
        timestamp = time,
        bloodPressureValues = BloodPressures(BloodPressure.Systolic(systolic), BloodPressure.Mean(mean), BloodPressure.Diastolic(diastolic)),
        leftTrimIndex = 0,
        calculatedBloodPressureIndexes = indexes(100, 300, 500),
        bloodPressureIndexes = indexes(100, 300, 500),
        rightTrimIndex = 900,
        deleted = deleted,
        pulsePerMinute = null,
        cuffSize = null,
        request = null,
        version = null,
    )

    /**
     * Only the stored systolic result varies. The stored mean and diastolic results stay null, and
     * the patient, establishment and responsible ids are null too.
     */
    private fun record(systolicResult: String?) = NibpRecord(
        refCode = "REF-7", drugsInCourse = null, comments = "calm", conclusion = null,
        systolicPressureResult = systolicResult, meanPressureResult = null, diastolicPressureResult = null,
        presentedResult = null, id = Uuid.random(), patientId = null, establishmentId = null, responsibleId = null,
        recordStart = 0L, recordEnd = null, dataUrl = null, dataUploadTimestamp = null, dataHash = null,
        deleted = false, lastModified = 0L, serverSyncTime = 0L, syncError = null, recordExtraData = null,
        metadata = null, extraData = null,
    )

    @Test
    fun `nibp report data summarises the measurements unless a result was stored`() {
        val builder = NibpReportDataBuilder(StringsRepository(Locale.US))
        // The second result is marked deleted yet still counts. Its 131 takes part in the systolic
        // summary, and it stays in the report's result list with its flag set.
        val results = listOf(result(1_000, 120, 90, 70), result(2_000, 131, 95, 75, deleted = true))

        val computed = builder.buildNibpReportData(FullNibpRecord(record(null), nibpResults = results)) as NibpReportData.V1
        // Mean of 120 and 131 is 125.5, half the spread 5.5 rounds up to 6.
        assertEquals("126 ± 6 mmHg", computed.resultSystolicPressure)
        // Mean pressures 90 and 95 average 92.5, shown as 93; half their spread of 5 is 2.5, shown
        // as 3.
        assertEquals("93 ± 3 mmHg", computed.resultMeanPressure)
        assertEquals("REF-7", computed.refCode)
        assertEquals("calm", computed.comments)
        // No patient is attached, so the patient field falls back to a dash; the owner title comes
        // from the US strings.
        assertEquals("-", computed.patient)
        assertEquals("Owner", computed.ownerTitle)
        assertEquals(listOf(false, true), computed.nibpResults.map { it.deleted })

        // When a systolic result is stored, the builder shows it as written instead of computing a
        // summary, and the empty mean result falls back to a dash.
        val stored = builder.buildNibpReportData(FullNibpRecord(record("118 mmHg"))) as NibpReportData.V1
        assertEquals("118 mmHg", stored.resultSystolicPressure)
        assertEquals("-", stored.resultMeanPressure)
    }

    @Test
    fun `mean slope uses the middle third and needs more than one second`() {
        // 300 samples that fall by 1 each, from 300 down to 1, so the middle third has a steady
        // slope.
        val deflation = List(300) { 300f - it }
        // Indices 100 and 199: a drop of 99 units over 0.99 s at 100 Hz.
        assertEquals(-100f, NibpCalculator.calculateMeanSlope(deflation, 100f)!!, 1e-3f)
        // 100 samples at 100 Hz last exactly one second, which is not more than one, so no slope
        // is returned.
        assertNull(NibpCalculator.calculateMeanSlope(List(100) { 1f }, 100f))
        // 375 samples at 250 Hz last 375 / 250 = 1.5 s.
        assertEquals(1_500.milliseconds, NibpCalculator.calculateDuration(375, 250.0))
    }

    @Test
    fun `indexes must be ordered and at least 100 samples apart`() {
        // Systolic, mean and diastolic must rise in that order with gaps of at least 100; 50, 150
        // and 250 pass with gaps of exactly 100.
        assertTrue(indexes(50, 150, 250).isValid())
        // 149 is only 99 after 50.
        assertFalse(indexes(50, 149, 250).isValid())
        // A negative index fails even though its gaps are wide enough.
        assertFalse(indexes(-1, 150, 250).isValid())
        // 249 is only 99 after 150.
        assertFalse(indexes(50, 150, 249).isValid())
    }
}
