/*
 * Turns a version-1 shared anesthetic report page into its Typst page model. It first builds one
 * time axis for all charts. It then stacks the vital-signs, drug-infusion and resume charts
 * vertically, each starting below the previous chart's bottom border, so the three builds must run
 * in that order. Monitor events become icon rows. Events other than surgery start, surgery end and
 * death share one running counter that numbers their pin icons. The header, patient, protocol and
 * signature sections are copied field by field.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.expandTimeBounds
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.AnestheticReportPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.MonitorEventEntry
import vet.inpulse.core.pdfBuilder.typst.utils.toUnicodeSubscript

// ─── Top-level conversion: shared model → Typst model ────────────────────────

fun AnestheticReportPage.toTypst(
    inpulseLogoFile: String,
    clinicLogoFile: String?,
    vetSignatureFile: String?,
): AnestheticReportPageTypst = when (this) {
    is AnestheticReportPage.V1 -> {
        // Drug infusion lists from every key are merged into one list, which is used here only to
        // widen the time bounds of the chart.
        val allEvents        = chartData.drugInfusions.values.flatten()
        // Both bounds are asserted non-null on the next line, so a page whose events and data
        // times yield no bound throws a NullPointerException before any chart is built.
        val (first, last)    = allEvents.expandTimeBounds(chartData.firstDataTime, chartData.lastDataTime)
        val timeAxis         = buildTimeAxis(first!!, last!!, timeZone)
        // The drawable area starts 7 units in, and the canvas width is 170 - 7 = 163, so every
        // chart ends at x = 170.
        val xOffset          = 7f
        val canvasWidth      = 170f - xOffset
        val fontSize         = 8
        val laneHeight       = 4f
        val chartGap         = 2f
        val extraChartYOffset = 0f

        // The vital-signs chart sits at the top (y offset 0). It may be null, and the next offset
        // falls back accordingly.
        val vitalSignsChart  = chartData.toExtraValuesChart(
            timeAxis,
            xOffset,
            extraChartYOffset,
            canvasWidth,
            laneHeight,
            fontSize
        )

        // Each chart is stacked below the previous one, separated by chartGap
        val drugInfusionsChartYOffset = (vitalSignsChart?.border?.end?.y ?: extraChartYOffset) + chartGap

        // The drug-infusion chart is placed at the vitals chart's bottom edge plus the gap. For
        // example, if the vitals border ends at y = 40, this chart starts at 42.
        val drugInfusionChart = chartData.toDrugInfusionsChart(
            timeAxis,
            xOffset,
            drugInfusionsChartYOffset,
            canvasWidth,
            laneHeight,
            fontSize
        )

        // If the drug chart ends at 70, the resume chart starts at 72. If the drug chart is null,
        // the gap is added to the drug chart's own offset, so with vitals ending at 40 the resume
        // chart starts at 44.
        val resumeChartYOffset = (drugInfusionChart?.border?.end?.y ?: drugInfusionsChartYOffset) + chartGap

        // Unlike the other charts, the resume chart gets a fixed 60 in place of the shared lane
        // height of 4.
        val resumeChart      = chartData.toResumeChart(
            timeAxis,
            xOffset,
            resumeChartYOffset,
            canvasWidth,
            60f,
            fontSize,
            5
        )

        // Event entries are built from the chart data and time zone alone, so they do not depend
        // on any chart offset.
        val monitorEvents    = buildMonitorEventEntries(chartData, fontSize, timeZone)

        // The legend is positioned 2 units above the first chart's offset, which puts it at y =
        // -2.
        val chartLegend      = chartData.toChartLegend(
            xOffset,
            extraChartYOffset - 2f,
            canvasWidth,
            fontSize,
            1f
        )

        // The arguments are positional, so their order must match the V1 constructor. The charts
        // go in the order resume, drug infusion, vital signs.
        AnestheticReportPageTypst.V1(
            anestheticReportLabel,
            generatedAt,
            inpulseLogoFile,
            ClinicInfoTypst.V2(
                clinicInfo.color.asHtmlString(),
                clinicLogoFile,
                clinicInfo.name,
                clinicInfo.legalName,
                clinicInfo.detail
            ),
            AnestheticReportPageTypst.ExamInfo.V1(
                examInfo.identificationLabel,
                examInfo.examRefCode,
                examInfo.examDate,
                examInfo.procedure,
                examInfo.surgeon,
                examInfo.auxiliaries
            ),
            PatientInfoTypst.V2(patientInfo.patient, patientInfo.owner),
            AnestheticReportPageTypst.PreAnestheticEvaluation.V1(
                preAnestheticEvaluation.title,
                preAnestheticEvaluation.rows,
                preAnestheticEvaluation.drugs,
                preAnestheticEvaluation.exams
            ),
            AnestheticReportPageTypst.TransAnestheticProtocol.V1(
                protocol.title,
                protocol.anesthesiaStart,
                protocol.anesthesiaEnd,
                protocol.ventilation,
                protocol.preOpMpa,
                protocol.preOpInduction,
                protocol.preOpRegionalBlock
            ),
            resumeChart,
            drugInfusionChart,
            vitalSignsChart,
            monitorEvents,
            chartData.labels.monitorEventsSectionLabel,
            chartLegend,
            AnestheticReportPageTypst.PostOperative.V1(
                postOperative.title,
                postOperative.comments
            ),
            LaudistInfoTypst.V2(vetSignatureFile, laudistInfo.name, laudistInfo.registry),
        )
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

private fun buildMonitorEventEntries(
    chartData     : AnestheticReportPage.ChartData.V1,
    labelsFontSize: Int,
    timeZone      : TimeZone,
): List<MonitorEventEntry> {
    // This counter is captured by the icon lambda and is incremented only for events that fall
    // into the pin branch. Because map runs in list order, the first such event is numbered 1, the
    // second 2, and so on.
    var unrecommendedEventsCount = 0
    return chartData.monitorEvents.map { event ->
        when (event) {
            is AnestheticReportMonitorEvent.V1 -> MonitorEventEntry(
                icon           = event.eventType.chartMakerFontIcon(
                    color                   = chartData.colors.eventLabel.asHtmlString(),
                    size                    = labelsFontSize,
                    unknownEventCountBuilder = { ++unrecommendedEventsCount }
                ),
                formattedTime  = formatHHmm(event.measurementTime, timeZone),
                description = event.eventDescription,
                color            = chartData.colors.eventLabel.asHtmlString(),
                fontSize             = labelsFontSize
            )
        }
    }
}

/**
 * One typographic point is 0.352778 mm, so 8.ptToMm() is about 2.82.
 */
fun Int.ptToMm() = this * 0.352778f

/**
 * The receiver is nullable. A null event type takes the else branch, so it gets a numbered pin and
 * advances the counter.
 */
fun MonitorEventType?.chartMakerFontIcon(
    color                   : String,
    size                    : Int,
    unknownEventCountBuilder: () -> Int
): ChartMarkerTypst.FontIcon = when (this) {
    // The icon is two glyphs concatenated into one string: an arrow followed by scissors.
    MonitorEventType.SURGERY_START -> ChartMarkerTypst.FontIcon(
        fontName  = ReportFontIconTypst.FontName.FontAwesome,
        unicode    = ReportFontIconTypst.FontAwesomeIconUnicode.ArrowRight.unicode +
                  ReportFontIconTypst.FontAwesomeIconUnicode.Scissors.unicode,
        color   = color,
        size    = size
    )
    MonitorEventType.SURGERY_END -> ChartMarkerTypst.FontIcon(
        fontName  = ReportFontIconTypst.FontName.FontAwesome,
        unicode    = ReportFontIconTypst.FontAwesomeIconUnicode.ArrowLeft.unicode +
                  ReportFontIconTypst.FontAwesomeIconUnicode.Scissors.unicode,
        color   = color,
        size    = size
    )
    // Death uses a single glyph and does not call the counter, so it leaves the pin numbering
    // unchanged.
    MonitorEventType.DEATH -> ChartMarkerTypst.FontIcon(
        fontName  = ReportFontIconTypst.FontName.FontAwesome,
        unicode    = ReportFontIconTypst.FontAwesomeIconUnicode.XMark.unicode,
        color   = color,
        size    = size
    )
    // Other events get a pin with a running subscript number
    else -> ChartMarkerTypst.FontIcon(
        fontName  = ReportFontIconTypst.FontName.FontAwesome,
        unicode    = ReportFontIconTypst.FontAwesomeIconUnicode.Thumbtack.unicode +
                  unknownEventCountBuilder().toUnicodeSubscript(),
        color   = color,
        size    = size
    )
}
