/*
 * Declares three suspend builders that each render one record's report data into a caller-supplied
 * okio Sink. Each uses the given time zone and locale, and signals failure through Result. On
 * success only Unit comes back, so the Sink is the only place the output lands.
 */
package vet.inpulse.core.client.apis

import kotlin.uuid.Uuid
import kotlinx.datetime.TimeZone
import okio.Sink
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportData
import vet.inpulse.core.models.report.nibp.NibpReportData
import vet.inpulse.shared.models.Locale

/**
 * API for building report artifacts (e.g., anesthetic records) written to a [Sink].
 */
interface PdfGeneratorApi {
    suspend fun buildAnestheticReportPdf(
        recordId: Uuid,
        reportData: AnestheticReportData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale
    ): Result<Unit>

    suspend fun buildNibpReport(
        recordId: Uuid,
        reportData: NibpReportData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale
    ): Result<Unit>

    /**
     * Only this builder takes a pixel width, and it is optional with a null default.
     */
    suspend fun buildAnestheticReportChart(
        recordId: Uuid,
        chartData: AnestheticReportChartData,
        output: Sink,
        timeZone: TimeZone,
        locale: Locale,
        widthPx: Double? = null
    ): Result<Unit>
}
