/*
 * Checks toNibpReportPage, which builds the NIBP report page model from stored report data, and
 * checks the page's JSON form. The fixture holds three readings with out-of-order timestamps, one
 * of them deleted, an optional full measurement curve, and text fields that tests can blank. The
 * formatTime stub prints "t" plus the millis, so assertions can see which timestamp reached which
 * row or chart. The last test encodes the page and checks the JSON names, the colour strings and a
 * lossless round trip.
 */
package vet.inpulse.core.pdfBuilder.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.core.models.report.nibp.NibpReportFullMeasurement
import vet.inpulse.core.models.report.nibp.NibpReportResult
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage
import vet.inpulse.core.pdfBuilder.shared.utils.toNibpReportPage
import vet.inpulse.shared.utils.ColorArgb

class NibpReportPageAdapterTest {
    /**
     * Builds the systolic, mean and diastolic sample indexes; every reading and the curve use 1, 2
     * and 3.
     */
    private fun indexes(s: Int, m: Int, d: Int) =
        BloodPressureIndexes(BloodPressureIndex.Systolic(s), BloodPressureIndex.Mean(m), BloodPressureIndex.Diastolic(d))

    /**
     * Builds one stored reading; its trim and index values do not matter to these tests, only its
     * time, pressures and deleted flag.
     */
    private fun result(time: Long, systolic: Int, mean: Int, diastolic: Int, deleted: Boolean = false) = NibpReportResult(
        timestamp = time,
        bloodPressureValues = BloodPressures(BloodPressure.Systolic(systolic), BloodPressure.Mean(mean), BloodPressure.Diastolic(diastolic)),
        leftTrimIndex = 0,
        calculatedBloodPressureIndexes = indexes(1, 2, 3),
        bloodPressureIndexes = indexes(1, 2, 3),
        rightTrimIndex = 10,
        deleted = deleted,
    )

    /**
     * The readings are listed newest first, with the deleted one in the middle. The text defaults
     * are non-blank, so a test blanks only the fields it checks.
     */
    private fun data(
        measurement: NibpReportFullMeasurement?,
        drugsInCourse: String = "Propofol",
        comments: String = "Calm patient",
        conclusions: String = "Normal",
    ) = NibpReportData.V1(
        recordId = null,
        refCode = "REF-1",
        examDate = "01/02/2024",
        clinicLogoUrl = "https://clinic/logo.png",
        clinicName = "Clinic",
        clinicDetail = "Main street 1",
        patient = "Rex",
        owner = "Ana",
        drugsInCourse = drugsInCourse,
        resultSystolicPressure = "115 ± 5 mmHg",
        resultMeanPressure = "85 ± 5 mmHg",
        resultDiastolicPressure = "55 ± 5 mmHg",
        comments = comments,
        conclusions = conclusions,
        vetName = "Dr. Vet",
        vetCRMV = "CRMV 123",
        vetSignatureUrl = "https://clinic/sign.png",
        nibpMeasurement = measurement,
        nibpResults = listOf(
            result(300, 120, 90, 60),
            result(200, 200, 150, 100, deleted = true),
            result(100, 110, 80, 50),
        ),
        ownerTitle = "Owner",
        patientTitle = "Patient",
        drugsInCourseTitle = "Drugs",
        resultSystolicPressureTitle = "Systolic",
        resultDiastolicPressureTitle = "Diastolic",
        resultMeanPressureTitle = "Mean",
        nibpResultsTitle = "Results",
        measurementTitle = "Measurement",
        meanTitle = "Average",
        identificationTitle = "Identification",
        nibpTitle = "NIBP report",
        nibpSubTitle = "Oscillometric",
        commentsTitle = "Comments",
        conclusionsTitle = "Conclusions",
    )

    /**
     * formatTime ignores its zone argument, so rows and chart times depend only on the millis.
     */
    private fun NibpReportData.V1.toPage() = toNibpReportPage(
        timeZone = TimeZone.UTC,
        refCodeLabel = "Ref",
        examDateLabel = "Date",
        chartXAxisLabel = "mmHg",
        chartYAxisLabel = "Amplitude",
        clinicColor = 0xFF006496.toInt(),
        markersColor = 0xFFCC0000.toInt(),
        oscillometryColor = 0xFF0000B5.toInt(),
        envelopeColor = 0xFF00B200.toInt(),
        gridColor = 0xFFCCCCCC.toInt(),
        labelsColor = 0xFF000000.toInt(),
        formatTime = { millis, _ -> "t$millis" },
    )

    /**
     * A four-sample curve whose marker indexes 1, 2 and 3 all fall inside it.
     */
    private val measurement = NibpReportFullMeasurement(
        measurementTime = 500,
        deflation = listOf(160f, 120f, 80f, 40f),
        oscillometry = listOf(0f, 1f, -1f, 0f),
        envelope = listOf(0f, 1f, 1f, 0f),
        bloodPressureIndexes = indexes(1, 2, 3),
    )

    @Test
    fun nibpPageHoldsActiveMeasurementsOldestFirstWithTheChosenCurve() {
        val page = data(measurement).toPage()

        assertEquals("NIBP report", page.nibpReportLabel)
        assertEquals("Oscillometric", page.nibpSubLabel)
        assertEquals(ColorArgb(0xFF006496.toInt()), page.clinicInfo.color)
        assertEquals("Clinic", page.clinicInfo.name)
        assertEquals("Main street 1", page.clinicInfo.detail)
        assertEquals("Identification", page.examInfo.identificationLabel)
        assertEquals(PdfBuilderDisplayField("Ref", "REF-1"), page.examInfo.refCode)
        assertEquals(PdfBuilderDisplayField("Drugs", "Propofol"), page.examInfo.drugsInCourse)
        assertEquals(PdfBuilderDisplayField("Patient", "Rex"), page.patientInfo.patient)

        // The deleted reading is gone and the rest run oldest first.
        val table = page.resultsTable
        assertEquals(listOf("Measurement", "Systolic", "Mean", "Diastolic"),
            listOf(table.measurementLabel, table.systolicColumnLabel, table.meanColumnLabel, table.diastolicColumnLabel))
        // The rows run oldest first (100, then 300), without the deleted 200 reading, and each
        // pressure is printed as "<value> mmHg".
        assertEquals(
            listOf(
                NibpReportPage.ResultsTable.Row("t100", "110 mmHg", "80 mmHg", "50 mmHg"),
                NibpReportPage.ResultsTable.Row("t300", "120 mmHg", "90 mmHg", "60 mmHg"),
            ),
            table.rows,
        )
        // The summary row takes the preformatted result strings unchanged, with the mean title as
        // its label.
        assertEquals(NibpReportPage.ResultsTable.Summary("Average", "115 ± 5 mmHg", "85 ± 5 mmHg", "55 ± 5 mmHg"), table.summary)

        // A non-null measurement yields exactly one chart.
        val chart = page.measurementCharts.single()
        // The chart time comes from measurementTime (500) through formatTime.
        assertEquals("t500", chart.time)
        assertEquals(measurement.deflation, chart.deflation)
        assertEquals(measurement.oscillometry, chart.oscillometry)
        assertEquals(measurement.envelope, chart.envelope)
        // The markers carry indexes 1, 2 and 3 and take the pressure column titles as their
        // labels.
        assertEquals(listOf(1, 2, 3), listOf(chart.systolicMarker, chart.meanMarker, chart.diastolicMarker).map { it.sampleIndex })
        assertEquals(listOf("Systolic", "Mean", "Diastolic"), listOf(chart.systolicMarker, chart.meanMarker, chart.diastolicMarker).map { it.label })
        // Each marker uses the markersColor argument, while the curve uses oscillometryColor.
        assertEquals(ColorArgb(0xFFCC0000.toInt()), chart.meanMarker.color)
        assertEquals(ColorArgb(0xFF0000B5.toInt()), chart.oscillometryColor)

        assertEquals(PdfBuilderDisplayField("Comments", "Calm patient"), page.comments)
        assertEquals(PdfBuilderDisplayField("Conclusions", "Normal"), page.conclusions)
        // The laudist block takes the vet's signature URL, name and CRMV, in that order.
        assertEquals(ReportLaudistInfo.V1("https://clinic/sign.png", "Dr. Vet", "CRMV 123"), page.laudistInfo)
    }

    @Test
    fun blankTextsAndMissingCurveLeaveTheirSectionsOut() {
        // A tab-and-space string, spaces only, and the empty string all count as blank.
        val page = data(measurement = null, drugsInCourse = " \t", comments = "   ", conclusions = "").toPage()

        // With no measurement, the charts list is empty rather than null.
        assertTrue(page.measurementCharts.isEmpty())
        assertNull(page.examInfo.drugsInCourse)
        assertNull(page.comments)
        assertNull(page.conclusions)
    }

    @Test
    fun pageJsonUsesTheNamesAndHexColoursTheTemplatesRead() {
        val page: NibpReportPage = data(measurement).toPage()
        // A default Json instance is used; the page's own serializers decide the names and the
        // colour format.
        val json = Json.encodeToString(NibpReportPage.serializer(), page)
        val obj = Json.parseToJsonElement(json).jsonObject

        // "type" is kotlinx.serialization's default discriminator key, and V1 is the value it
        // holds.
        assertEquals("V1", obj["type"]!!.jsonPrimitive.content)
        // A colour is written as eight lowercase hex digits, alpha first, with no "#".
        assertEquals("ff006496", obj["clinicInfo"]!!.jsonObject["color"]!!.jsonPrimitive.content)
        val laudist = obj["laudistInfo"]!!.jsonObject
        // The laudist object has exactly these three keys, with no extra field.
        assertEquals(setOf("signatureUrl", "name", "registry"), laudist.keys)
        assertEquals("CRMV 123", laudist["registry"]!!.jsonPrimitive.content)
        // Decoding the JSON gives back an equal page, so nothing is lost in the JSON form.
        assertEquals(page, Json.decodeFromString(NibpReportPage.serializer(), json))
    }
}
