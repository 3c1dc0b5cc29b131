/*
 * Turns one anesthetic report domain record into the page model the PDF builder draws. Most text
 * fields arrive as pre-formatted "Label: Value" strings. The helpers split each one into a
 * label/value pair and, in the nullable variant, drop fields whose value is empty or "-". Chart
 * series are read only from the V1 chart subtype; in every other case they become empty
 * collections. Caller-supplied labels and colors pass through unchanged, and the color parameters
 * fall back to the constants below. Nothing here is mutable, so the conversion can be called
 * repeatedly with no required order.
 */
package vet.inpulse.core.pdfBuilder.shared.utils

import kotlinx.datetime.TimeZone

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportData
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo
import vet.inpulse.shared.utils.ColorArgb

/**
 * Converts [AnestheticReportData.V1] (shared domain model) into [AnestheticReportPage.V1]
 * (PDF builder model).
 *
 * All label and color parameters have defaults (null / fallback color) so callers
 * can provide only the values they actually resolve.
 */

// --- DisplayField helpers ---------------------------------------------------------

/**
 * Parses a "Label: Value" formatted string into a [PdfBuilderDisplayField].
 * Pre-anesthetic and exam info fields in [AnestheticReportData.V1] are stored as
 * pre-formatted strings; this extension splits them into the label/value pair
 * expected by the PDF builder.
 *
 * If the string doesn't contain ": " it is stored entirely as the value with an
 * empty label.
 */
internal fun String.toDisplayField(): PdfBuilderDisplayField {
    // Only the first ": " counts, so "Drugs: A: B" gives label "Drugs" and value "A: B". The value
    // starts two characters past the index, which skips both the colon and the space.
    val separatorIndex = indexOf(": ")
    // An index of 0 is still a match: ": x" yields an empty label and the value "x".
    return if (separatorIndex >= 0) {
        // Neither part is trimmed, so "Label:  x" keeps the extra leading space in the value "`
        // x`".
        PdfBuilderDisplayField(
            label = substring(0, separatorIndex),
            value = substring(separatorIndex + 2),
        )
    } else {
        // A bare "-" lands here as the whole value, which lets toDisplayFieldOrNull still
        // recognise it as the empty placeholder.
        PdfBuilderDisplayField(label = "", value = this)
    }
}

/**
 * Like [toDisplayField], but returns null if the resulting value is blank or the
 * placeholder "-" (i.e. the field was empty when stored in the domain model).
 */
internal fun String.toDisplayFieldOrNull(): PdfBuilderDisplayField? {
    // Only the value decides the result and the label is ignored. "Surgeon: " gives value "" and
    // therefore null, and "Surgeon: -" is also null.
    val field = toDisplayField()
    // The "-" comparison is exact, so " -" (not blank, not equal to "-") is kept as a real field.
    return if (field.value.isNotBlank() && field.value != "-") field else null
}

/** Fallback color constants used as defaults by [toAnestheticReportPage]. */
internal val defaultClinicColor = ColorArgb(0xFF006496.toInt())
/**
 * These constants are used only as parameter defaults of toAnestheticReportPage, so changing one
 * changes every report whose caller omits that color.
 */
internal val defaultHrvColor = ColorArgb(0xFF00B200.toInt())
internal val defaultNibpColor = ColorArgb(0xFFCC0000.toInt())
internal val defaultSpo2Color = ColorArgb(0xFF0000B5.toInt())
internal val defaultDrugColor = ColorArgb(0xFF333333.toInt())
internal val defaultContinuousDrugColor = ColorArgb(0xFF888888.toInt())
/**
 * Temperature, EtCO2 and respiratory rate share the same default value, so these three series look
 * alike unless the caller passes distinct colors.
 */
internal val defaultTemperatureColor = ColorArgb(0xFF555555.toInt())
internal val defaultEtco2Color = ColorArgb(0xFF555555.toInt())
internal val defaultRespRateColor = ColorArgb(0xFF555555.toInt())
internal val defaultGridLineColor = ColorArgb(0xFFCCCCCC.toInt())
internal val defaultEventLineColor = ColorArgb(0xFF008800.toInt())
internal val defaultEventLabelColor = ColorArgb(0xFF0055BB.toInt())

/**
 * Each section is built independently from the receiver's properties and then combined into the
 * page. Fields converted with toDisplayFieldOrNull disappear when empty. The clinic name, the
 * clinic address and the professional registration instead become null through ifBlank, and they
 * are not split into label and value. The label parameters that default to null are forwarded as
 * null, and what the builder shows for them is decided there.
 */
fun AnestheticReportData.V1.toAnestheticReportPage(
    anestheticReportLabel: String,
    generatedAt: String? = null,
    clinicColor: ColorArgb = defaultClinicColor,
    clinicLegalName: String? = null,
    vetSignatureUrl: String? = null,
    xAxisTimeLabel: String = "Tempo",
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    temperature1Label: String? = null,
    temperature2Label: String? = null,
    etco2Label: String? = null,
    respRateLabel: String? = null,
    // Legend labels
    monitorEventsSectionLabel: String? = null,
    legendSectionLabel: String? = null,
    hrvLegendLabel: String? = null,
    nibpSystolicLegendLabel: String? = null,
    nibpMeanLegendLabel: String? = null,
    nibpDiastolicLegendLabel: String? = null,
    spo2LegendLabel: String? = null,
    drugLegendLabel: String? = null,
    bolusLegendLabel: String? = null,
    continuousInfusionLegendLabel: String? = null,
    surgeryStartLegendLabel: String? = null,
    surgeryEndLegendLabel: String? = null,
    deathLegendLabel: String? = null,
    customEventLegendLabel: String? = null,
    // Chart-specific colors
    hrvColor: ColorArgb = defaultHrvColor,
    nibpColor: ColorArgb = defaultNibpColor,
    spo2Color: ColorArgb = defaultSpo2Color,
    drugColor: ColorArgb = defaultDrugColor,
    continuousDrugColor: ColorArgb = defaultContinuousDrugColor,
    temperatureColor: ColorArgb = defaultTemperatureColor,
    etco2Color: ColorArgb = defaultEtco2Color,
    respRateColor: ColorArgb = defaultRespRateColor,
    gridLineColor: ColorArgb = defaultGridLineColor,
    eventLineColor: ColorArgb = defaultEventLineColor,
    eventLabelColor: ColorArgb = defaultEventLabelColor,
): AnestheticReportPage.V1 {
    // The safe cast yields null when chartData is null or any subtype other than V1. In that case
    // every series below becomes empty, the drug infusions become an empty map, both times become
    // 0 and the unit falls back to Celsius.
    val chartDataModel: AnestheticReportChartData.V1? = chartData as? AnestheticReportChartData.V1
    // With no chart data, first and last time are both 0, so the chart receives a zero-length time
    // span.
    val firstDataTime = chartDataModel?.firstDataTime ?: 0L
    // The times are copied as-is, with no conversion or ordering check; lastDataTime is not forced
    // to be at least firstDataTime.
    val lastDataTime = chartDataModel?.lastDataTime ?: 0L

    // Clinic info
    val clinicInfo = ReportClinicInfo.V2(
        color = clinicColor,
        logoUrl = logoUrl,
        name = establishmentName.ifBlank { null },
        legalName = clinicLegalName,
        detail = establishmentAddress.ifBlank { null },
    )

    // Exam info
    val examInfo = AnestheticReportPage.ExamInfo.V1(
        identificationLabel = titleIdentification,
        examRefCode = examRefCode.toDisplayFieldOrNull(),
        examDate = examDate.toDisplayFieldOrNull(),
        procedure = procedure.toDisplayFieldOrNull(),
        surgeon = surgeon.toDisplayFieldOrNull(),
        auxiliaries = auxiliaries.toDisplayFieldOrNull(),
    )

    // Patient info
    val patientInfo = ReportPatientInfo.V2(
        patient = patient.toDisplayFieldOrNull(),
        owner = patientOwnerName.toDisplayFieldOrNull(),
    )

    // Pre-anesthetic evaluation (2 columns × 5 rows, the second padded with an empty field)
    val preAnestheticColumn1 = listOf(
        preAnestheticAsa.toDisplayField(),
        preAnestheticState.toDisplayField(),
        preAnestheticFc.toDisplayField(),
        preAnestheticTemperature.toDisplayField(),
        preAnestheticTpc.toDisplayField(),
    )
    // The second group has only four source fields. The trailing empty field pads it to five
    // entries so that both lists have the same length.
    val preAnestheticColumn2 = listOf(
        preAnestheticFasting.toDisplayField(),
        preAnestheticHydration.toDisplayField(),
        preAnestheticFr.toDisplayField(),
        preAnestheticPain.toDisplayField(),
        PdfBuilderDisplayField(label = "", value = ""),
    )
    // The two five-entry lists are passed in column1, column2 order as rows. They use
    // toDisplayField, so blank or "-" pre-anesthetic values still occupy a cell. Drugs and exams
    // use the nullable variant and vanish when empty.
    val preAnesthetic = AnestheticReportPage.PreAnestheticEvaluation.V1(
        title = titlePreAnestheticEvaluation,
        rows = listOf(preAnestheticColumn1, preAnestheticColumn2),
        drugs = preAnestheticDrugs.toDisplayFieldOrNull(),
        exams = preAnestheticExams.toDisplayFieldOrNull(),
    )

    // Trans-anesthetic protocol
    val transAnesthetic = AnestheticReportPage.TransAnestheticProtocol.V1(
        title = titleProtocol,
        anesthesiaStart = anesthesiaStart.toDisplayFieldOrNull(),
        anesthesiaEnd = anesthesiaEnd.toDisplayFieldOrNull(),
        ventilation = ventilation.toDisplayFieldOrNull(),
        preOpMpa = preOperativeMpa.toDisplayFieldOrNull(),
        preOpInduction = preOperativeInduction.toDisplayFieldOrNull(),
        preOpRegionalBlock = preOperativeRegionalBlock.toDisplayFieldOrNull(),
    )

    // Chart data
    val chartDataPage = AnestheticReportPage.ChartData.V1(
        firstDataTime = firstDataTime,
        lastDataTime = lastDataTime,
        nibpResults = chartDataModel?.nibpResults ?: emptyList(),
        hrv = chartDataModel?.hrv ?: emptyList(),
        spo2 = chartDataModel?.spo2 ?: emptyList(),
        monitorEvents = chartDataModel?.monitorEvents ?: emptyList(),
        drugInfusions = chartDataModel?.drugInfusions ?: emptyMap(),
        temperatures1 = chartDataModel?.temperatures1 ?: emptyList(),
        temperatures2 = chartDataModel?.temperatures2 ?: emptyList(),
        etco2 = chartDataModel?.etco2 ?: emptyList(),
        respRate = chartDataModel?.respRate ?: emptyList(),
        temperatureUnit = chartDataModel?.temperatureUnit ?: TemperatureUnit.CELSIUS,
        labels = AnestheticReportPage.ChartData.Labels.V1(
            xAxisTimeLabel = xAxisTimeLabel,
            temperature1Label = temperature1Label,
            temperature2Label = temperature2Label,
            etco2Label = etco2Label,
            respRateLabel = respRateLabel,
            monitorEventsSectionLabel = monitorEventsSectionLabel,
            legendSectionLabel = legendSectionLabel,
            hrvLegendLabel = hrvLegendLabel,
            nibpSystolicLegendLabel = nibpSystolicLegendLabel,
            nibpMeanLegendLabel = nibpMeanLegendLabel,
            nibpDiastolicLegendLabel = nibpDiastolicLegendLabel,
            spo2LegendLabel = spo2LegendLabel,
            drugLegendLabel = drugLegendLabel,
            bolusLegendLabel = bolusLegendLabel,
            continuousInfusionLegendLabel = continuousInfusionLegendLabel,
            surgeryStartLegendLabel = surgeryStartLegendLabel,
            surgeryEndLegendLabel = surgeryEndLegendLabel,
            deathLegendLabel = deathLegendLabel,
            customEventLegendLabel = customEventLegendLabel,
        ),
        colors = AnestheticReportPage.ChartData.Colors.V1(
            hrv = hrvColor,
            nibp = nibpColor,
            spo2 = spo2Color,
            drug = drugColor,
            continuousDrug = continuousDrugColor,
            temperature = temperatureColor,
            etco2 = etco2Color,
            respRate = respRateColor,
            gridLine = gridLineColor,
            eventLine = eventLineColor,
            eventLabel = eventLabelColor,
        ),
    )

    // Post-operative evaluation
    val postOperative = AnestheticReportPage.PostOperative.V1(
        title = titlePostOperative,
        comments = postOperativesComment.toDisplayFieldOrNull(),
    )

    // Laudist
    val laudistInfo = ReportLaudistInfo.V2(
        signatureUrl = vetSignatureUrl,
        name = responsibleName.toDisplayFieldOrNull(),
        registry = responsibleProfessionalRegistration.ifBlank { null },
    )

    // The time zone is not applied to any value here. It travels to the page alongside the raw
    // first and last times. With the default, it is the device's system zone at the moment of the
    // call, so the same record can render differently on different machines.
    return AnestheticReportPage.V1(
        anestheticReportLabel = anestheticReportLabel,
        generatedAt = generatedAt,
        clinicInfo = clinicInfo,
        examInfo = examInfo,
        patientInfo = patientInfo,
        preAnestheticEvaluation = preAnesthetic,
        protocol = transAnesthetic,
        chartData = chartDataPage,
        postOperative = postOperative,
        laudistInfo = laudistInfo,
        timeZone = timeZone,
    )
}
