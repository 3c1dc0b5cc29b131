/*
 * Checks toAnestheticReportPage, which turns stored anesthetic report data into the page model the
 * PDF builder draws. The stored data is made of preformatted "Label: Value" strings plus chart
 * series. One test feeds a fixture built to hit the edge cases: a blank clinic name, an empty
 * registration, "-" values, a value that itself holds ": ", a value with no label, and a missing
 * first data time. The assertions are grouped by page section, so a failure points to the part of
 * the adapter that changed.
 */
package vet.inpulse.core.pdfBuilder.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.utils.toAnestheticReportPage
import vet.inpulse.shared.utils.ColorArgb

class AnestheticReportPageAdapterTest {
    /**
     * hrv is a list of segments: two readings, then a lone one after a gap. It must come back as
     * the same nested list, not flattened.
     */
    private val chartData = AnestheticReportChartData.V1(
        nibpResults = listOf(
            ReportNibpResult.V1(1_000, BloodPressures(BloodPressure.Systolic(120), BloodPressure.Mean(90), BloodPressure.Diastolic(60))),
        ),
        drugInfusions = mapOf("Fentanyl" to listOf(AnestheticReportDrugInfusion.V1("5 mcg/kg/h", 1_000, 4_000))),
        monitorEvents = emptyList(),
        hrv = listOf(listOf(TimedValue(1_000, 80f), TimedValue(2_000, 82f)), listOf(TimedValue(5_000, 90f))),
        spo2 = listOf(TimedValue(1_000, 98f)),
        temperatures1 = listOf(TimedValue(1_000, 38.5f)),
        etco2 = listOf(TimedValue(1_500, 35f)),
        respRate = listOf(TimedValue(1_500, 12f)),
        temperatureUnit = TemperatureUnit.FAHRENHEIT,
        firstDataTime = null,
        lastDataTime = 5_000,
    )

    /**
     * Each string here is aimed at one rule. "  " is blank, "" is empty, "Auxiliaries: " has an
     * empty value, "Spay" has no separator, "MPA: Note: a: b" holds more than one ": ", and
     * several fields end in "-".
     */
    private val data = AnestheticReportData.V1(
        titleIdentification = "Identification",
        titlePreAnestheticEvaluation = "Pre-anesthetic evaluation",
        titleProtocol = "Protocol",
        titlePostOperative = "Post-operative",
        establishmentName = "  ",
        establishmentAddress = "Main street 1",
        logoUrl = "https://clinic/logo.png",
        responsibleName = "Responsible: Dr. Ana",
        responsibleProfessionalRegistration = "",
        patient = "Patient: Rex",
        patientOwnerName = "Owner: -",
        examRefCode = "Ref: A1",
        examDate = "Date: 01/02/2024",
        surgeon = "Surgeon: -",
        auxiliaries = "Auxiliaries: ",
        procedure = "Spay",
        preAnestheticAsa = "ASA: II",
        preAnestheticState = "State: Alert",
        preAnestheticPain = "Pain: -",
        preAnestheticTemperature = "Temperature: 38.5",
        preAnestheticFc = "HR: 90 bpm",
        preAnestheticFr = "RR: 20 rpm",
        preAnestheticFasting = "Fasting: 8 h",
        preAnestheticHydration = "Hydration: Normal",
        preAnestheticTpc = "CRT: 2 s",
        preAnestheticDrugs = "Drugs: -",
        preAnestheticExams = "Exams: Blood count",
        anesthesiaStart = "Start: 10:00",
        anesthesiaEnd = "End: -",
        ventilation = "Ventilation: Spontaneous",
        preOperativeMpa = "MPA: Note: a: b",
        preOperativeInduction = "Induction: Propofol",
        preOperativeRegionalBlock = "Block: -",
        postOperativesComment = "Comments: Recovered well",
        chartData = chartData,
    )

    @Test
    fun anestheticPageCarriesTheChartSeriesAndTheParsedFields() {
        // A real, non-UTC zone is used so the test can tell a zone that was passed through from a
        // default.
        val zone = TimeZone.of("America/Sao_Paulo")
        val page = data.toAnestheticReportPage(
            anestheticReportLabel = "Anesthetic report",
            clinicColor = ColorArgb(0xFF112233.toInt()),
            timeZone = zone,
            hrvLegendLabel = "HR",
            spo2Color = ColorArgb(0xFF0000FF.toInt()),
        )

        // Chart series are handed on unchanged; a missing first time becomes 0.
        val chart = page.chartData
        assertEquals(0L, chart.firstDataTime)
        assertEquals(5_000L, chart.lastDataTime)
        assertEquals(chartData.nibpResults, chart.nibpResults)
        assertEquals(chartData.hrv, chart.hrv)
        assertEquals(chartData.spo2, chart.spo2)
        assertEquals(chartData.drugInfusions, chart.drugInfusions)
        assertEquals(chartData.temperatures1, chart.temperatures1)
        assertEquals(chartData.etco2, chart.etco2)
        assertEquals(chartData.respRate, chart.respRate)
        assertEquals(TemperatureUnit.FAHRENHEIT, chart.temperatureUnit)
        // "Tempo" is not passed in, so the x-axis label is fixed inside the adapter, unlike the
        // hrv legend label.
        assertEquals("Tempo", chart.labels.xAxisTimeLabel)
        assertEquals("HR", chart.labels.hrvLegendLabel)
        assertEquals(ColorArgb(0xFF0000FF.toInt()), chart.colors.spo2)
        // The NIBP colour is not an argument either; only the SpO2 colour comes from the caller.
        assertEquals(ColorArgb(0xFFCC0000.toInt()), chart.colors.nibp)
        assertEquals(zone, page.timeZone)

        // Blank clinic name drops out; the address becomes the clinic detail.
        assertNull(page.clinicInfo.name)
        assertEquals("Main street 1", page.clinicInfo.detail)
        assertEquals("https://clinic/logo.png", page.clinicInfo.logoUrl)
        // The clinic colour argument ends up on the clinic header.
        assertEquals(ColorArgb(0xFF112233.toInt()), page.clinicInfo.color)

        // "Label: Value" strings split on the first ": "; empty and "-" values drop out.
        assertEquals(PdfBuilderDisplayField("Ref", "A1"), page.examInfo.examRefCode)
        // A string with no ": " keeps all of its text as the value, with an empty label.
        assertEquals(PdfBuilderDisplayField("", "Spay"), page.examInfo.procedure)
        assertNull(page.examInfo.surgeon)
        // "Auxiliaries: " splits into a label and an empty value, and an empty value removes the
        // field.
        assertNull(page.examInfo.auxiliaries)
        assertEquals(PdfBuilderDisplayField("Patient", "Rex"), page.patientInfo.patient)
        assertNull(page.patientInfo.owner)
        // Only the first separator splits: the rest of the string, colons included, stays in the
        // value.
        assertEquals(PdfBuilderDisplayField("MPA", "Note: a: b"), page.protocol.preOpMpa)
        assertNull(page.protocol.anesthesiaEnd)
        assertNull(page.protocol.preOpRegionalBlock)
        assertEquals(PdfBuilderDisplayField("Comments", "Recovered well"), page.postOperative.comments)

        // Pre-anesthetic rows keep "-" values and pad the second column to five rows.
        val rows = page.preAnestheticEvaluation.rows
        // There are nine pre-anesthetic fields (ASA through CRT). They fill two columns of five
        // and four, and the shorter column gets one empty field.
        assertEquals(listOf(5, 5), rows.map { it.size })
        assertEquals(PdfBuilderDisplayField("Pain", "-"), rows[1][3])
        assertEquals(PdfBuilderDisplayField("", ""), rows[1][4])
        // Unlike the rows above, the drugs field follows the "-" rule and drops out.
        assertNull(page.preAnestheticEvaluation.drugs)
        assertEquals(PdfBuilderDisplayField("Exams", "Blood count"), page.preAnestheticEvaluation.exams)

        assertEquals(PdfBuilderDisplayField("Responsible", "Dr. Ana"), page.laudistInfo.name)
        // The empty professional registration string leaves no registry line.
        assertNull(page.laudistInfo.registry)
    }
}
