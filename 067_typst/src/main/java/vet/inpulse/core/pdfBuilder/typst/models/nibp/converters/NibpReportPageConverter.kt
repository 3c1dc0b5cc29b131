/*
 * Builds the Typst model for one NIBP report page from the shared report model. Image inputs
 * arrive as file references from the caller and are placed into the clinic, logo and signature
 * fields, while the other fields are copied from the page. The results table is flattened into
 * rows of four strings, and each measurement chart goes through the chart converter.
 */
package vet.inpulse.core.pdfBuilder.typst.models.nibp.converters

import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.nibp.NibpReportPageTypst

/**
 * Single-page builder for NIBP report.
 */
fun NibpReportPage.toTypst(inpulseLogoFile: String, clinicLogoFile: String?, vetSignatureFile: String?): NibpReportPageTypst {
    // NibpReportPage.V1 is the only case handled, so a new page version needs its own branch here.
    return when (this) {
        is NibpReportPage.V1 -> {
            val clinicInfo = ClinicInfoTypst.V2(
                clinicInfo.color.asHtmlString(),
                clinicLogoFile,
                clinicInfo.name,
                clinicInfo.legalName,
                clinicInfo.detail,
            )
            val examInfo = NibpReportPageTypst.ExamInfo.V1(
                identificationLabel = examInfo.identificationLabel,
                refCode = examInfo.refCode,
                examDate = examInfo.examDate,
                drugsInCourse = examInfo.drugsInCourse,
            )
            val patientInfo = PatientInfoTypst.V2(patientInfo.patient, patientInfo.owner)
            // Headers and every row use the same four-column order: time or measurement label,
            // systolic, mean, diastolic. The summary row keeps that order too, so reordering one
            // list without the others puts values under the wrong headers.
            val resultsTable = NibpReportPageTypst.ResultsTable.V1(
                title = resultsTable.title,
                headers = listOf(
                    resultsTable.measurementLabel,
                    resultsTable.systolicColumnLabel,
                    resultsTable.meanColumnLabel,
                    resultsTable.diastolicColumnLabel,
                ),
                rows = resultsTable.rows.map {
                    listOf(it.time, it.systolicMmHg, it.meanMmHg, it.diastolicMmHg)
                },
                summary = listOf(
                    resultsTable.summary.label,
                    resultsTable.summary.systolicFormatted,
                    resultsTable.summary.meanFormatted,
                    resultsTable.summary.diastolicFormatted,
                )
            )
            // Charts keep the order of the source list, with one Typst chart for each measurement
            // chart.
            val charts = measurementCharts.map { it.toTypstChart() }
            // The signature file comes from the caller, while the name and registry come from the
            // page's own laudist info.
            val laudistInfo = LaudistInfoTypst.V1(vetSignatureFile, laudistInfo.name, laudistInfo.registry)

            NibpReportPageTypst.V1(
                nibpReportLabel = nibpReportLabel,
                nibpSubLabel = nibpSubLabel,
                generatedAt = generatedAt,
                inpulseLogoFile = inpulseLogoFile,
                clinicInfo = clinicInfo,
                examInfo = examInfo,
                patientInfo = patientInfo,
                resultsTable = resultsTable,
                laudistInfo = laudistInfo,
                measurementCharts = charts,
                comments = comments,
                conclusions = conclusions,
            )
        }
    }
}
