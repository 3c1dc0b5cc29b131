package vet.inpulse.core.pdfBuilder.shared.utils

import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.core.models.report.nibp.NibpReportFullMeasurement
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage
import vet.inpulse.shared.utils.ColorArgb

/**
 * Extension function to convert a [NibpReportData.V1] to a [NibpReportPage.V1].
 *
 * This function takes various parameters to customize the output [NibpReportPage.V1], including
 * time zone, labels, colors, and a time formatting function.
 *
 * @param timeZone The time zone to use for formatting times within the report.
 * @param refCodeLabel The label for the reference code field.
 * @param examDateLabel The label for the exam date field.
 * @param chartXAxisLabel The label for the X-axis of the measurement chart.
 * @param chartYAxisLabel The label for the Y-axis of the measurement chart.
 * @param clinicColor The color to be used for clinic-related information in the report.
 * @param markersColor The color to be used for markers in the measurement chart.
 * @param oscillometryColor The color to be used for oscillometry data in the measurement chart.
 * @param envelopeColor The color to be used for envelope data in the measurement chart.
 * @param gridColor The color to be used for the grid in the measurement chart.
 * @param labelsColor The color to be used for labels in the measurement chart.
 * @param formatTime A lambda function to format timestamps into strings.
 *
 * @return A [NibpReportPage.V1] representation of the provided [NibpReportData.V1].
 */
fun NibpReportData.V1.toNibpReportPage(
    timeZone: TimeZone,
    refCodeLabel: String,
    examDateLabel: String,
    chartXAxisLabel: String,
    chartYAxisLabel: String,
    clinicColor: Int,
    markersColor: Int,
    oscillometryColor: Int,
    envelopeColor: Int,
    gridColor: Int,
    labelsColor: Int,
    formatTime: (millis: Long, timeZone: TimeZone) -> String,
): NibpReportPage.V1 {
    // Filter out deleted results and sort them chronologically
    val activeResults =
        nibpResults
            .filter { !it.deleted }
            .sortedBy { it.timestamp }

    // Create a ClinicInfo object using the provided data
    val clinicInfo =
        ReportClinicInfo.V2(
            color = ColorArgb(clinicColor),
            logoUrl = clinicLogoUrl,
            name = clinicName,
            legalName = null,
            detail = clinicDetail,
        )

    // Create an ExamInfo object with the provided data
    val examInfo =
        NibpReportPage.ExamInfo.V1(
            identificationLabel = identificationTitle,
            refCode = PdfBuilderDisplayField(refCodeLabel, refCode),
            examDate = PdfBuilderDisplayField(examDateLabel, examDate),
            drugsInCourse =
                drugsInCourse
                    .takeIf {
                        // Blank drug text, whitespace included, yields a null field so the page
                        // omits the entry rather than showing an empty label.
                        it.isNotBlank()
                    }?.let {
                        // The field label comes from the report data, not from the caller's
                        // labels, so it follows the data's own wording.
                        PdfBuilderDisplayField(drugsInCourseTitle, it)
                    },
        )

    // Create a PatientInfo object with the provided data
    val patientInfo =
        ReportPatientInfo.V2(
            patient = PdfBuilderDisplayField(patientTitle, patient),
            owner = PdfBuilderDisplayField(ownerTitle, owner),
        )

    // Create a ResultTable object with the formatted blood pressure data
    val resultTable =
        NibpReportPage.ResultsTable.V1(
            title = nibpResultsTitle,
            measurementLabel = measurementTitle,
            systolicColumnLabel = resultSystolicPressureTitle,
            meanColumnLabel = resultMeanPressureTitle,
            diastolicColumnLabel = resultDiastolicPressureTitle,
            rows =
                activeResults.map {
                    // Rows follow activeResults, so deleted measurements never appear and rows run
                    // oldest first by timestamp. The summary below uses precomputed values from
                    // the data, not an average of these rows.
                    NibpReportPage.ResultsTable.Row(
                        time = formatTime(it.timestamp, timeZone),
                        systolicMmHg = mmHgToString(it.bloodPressureValues.systolic.value),
                        meanMmHg = mmHgToString(it.bloodPressureValues.mean.value),
                        diastolicMmHg = mmHgToString(it.bloodPressureValues.diastolic.value),
                    )
                },
            summary =
                NibpReportPage.ResultsTable.Summary(
                    label = meanTitle,
                    systolicFormatted = resultSystolicPressure,
                    meanFormatted = resultMeanPressure,
                    diastolicFormatted = resultDiastolicPressure,
                ),
        )

    // Generate the measurement chart (if available)
    val measurementChart: NibpReportPage.MeasurementChart.V1? =
        nibpMeasurement?.let {
            // The chart time uses the same formatter and time zone as the table rows, so both show
            // matching clock times for the same reading.
            it.toMeasurementChart(
                xAxisLabel = chartXAxisLabel,
                yAxisLabel = chartYAxisLabel,
                systolicTitle = resultSystolicPressureTitle,
                meanTitle = resultMeanPressureTitle,
                diastolicTitle = resultDiastolicPressureTitle,
                markersColor = markersColor,
                oscillometryColor = oscillometryColor,
                envelopeColor = envelopeColor,
                gridColor = gridColor,
                labelsColor = labelsColor,
                time = formatTime(it.measurementTime, timeZone),
            )
        }

    // Create a list containing the measurement chart (if not null)
    val charts = listOfNotNull(measurementChart)

    // Create and return the final NibpReportPage.V1 object
    return NibpReportPage.V1(
        nibpReportLabel = nibpTitle,
        nibpSubLabel = nibpSubTitle,
        clinicInfo = clinicInfo,
        examInfo = examInfo,
        patientInfo = patientInfo,
        resultsTable = resultTable,
        measurementCharts = charts,
        comments =
            comments
                .takeIf {
                    // Whitespace-only comments are dropped so the page shows no empty comments
                    // block.
                    it.isNotBlank()
                }?.let {
                    PdfBuilderDisplayField(
                        commentsTitle,
                        it,
                    )
                },
        conclusions =
            conclusions
                .takeIf {
                    // Same blank check as comments; a conclusions section appears only when it has
                    // visible text.
                    it.isNotBlank()
                }?.let {
                    PdfBuilderDisplayField(
                        conclusionsTitle,
                        it,
                    )
                },
        laudistInfo =
            ReportLaudistInfo.V1(
                signatureUrl = vetSignatureUrl,
                name = vetName,
                registry = vetCRMV,
            ),
    )
}

/**
 * All three markers share markersColor; only their labels and sample indexes differ. The sample
 * lists are passed through unchanged.
 */
private fun NibpReportFullMeasurement.toMeasurementChart(
    xAxisLabel: String,
    yAxisLabel: String,
    systolicTitle: String,
    meanTitle: String,
    diastolicTitle: String,
    markersColor: Int,
    oscillometryColor: Int,
    envelopeColor: Int,
    gridColor: Int,
    labelsColor: Int,
    time: String,
): NibpReportPage.MeasurementChart.V1 {
    // Create and return a MeasurementChart object using the provided data
    return NibpReportPage.MeasurementChart.V1(
        xAxisLabel = xAxisLabel,
        yAxisLabel = yAxisLabel,
        time = time,
        deflation = deflation,
        oscillometry = oscillometry,
        envelope = envelope,
        systolicMarker =
            NibpReportPage.MeasurementChart.Marker(
                label = systolicTitle,
                sampleIndex = bloodPressureIndexes.systolic.value,
                color = ColorArgb(markersColor),
            ),
        meanMarker =
            NibpReportPage.MeasurementChart.Marker(
                label = meanTitle,
                sampleIndex = bloodPressureIndexes.mean.value,
                color = ColorArgb(markersColor),
            ),
        diastolicMarker =
            NibpReportPage.MeasurementChart.Marker(
                label = diastolicTitle,
                sampleIndex = bloodPressureIndexes.diastolic.value,
                color = ColorArgb(markersColor),
            ),
        oscillometryColor = ColorArgb(oscillometryColor),
        envelopeColor = ColorArgb(envelopeColor),
        gridColor = ColorArgb(gridColor),
        labelsColor = ColorArgb(labelsColor),
    )
}

/**
 * Formats a reading with its unit, e.g. 120 becomes "120 mmHg"; no range check or rounding is
 * applied.
 */
private fun mmHgToString(value: Int) = "$value mmHg"
