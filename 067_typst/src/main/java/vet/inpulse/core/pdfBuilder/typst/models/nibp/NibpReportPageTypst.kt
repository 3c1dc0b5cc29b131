/*
 * Holds the serializable data for an NIBP report page: the V1 page bundles clinic, patient, exam
 * and laudist info, a results table, charts, and optional comments and conclusions. Each sealed
 * interface has versioned data classes, so later versions can sit beside V1.
 */
package vet.inpulse.core.pdfBuilder.typst.models.nibp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst

@Serializable
sealed interface NibpReportPageTypst {

    /**
     * Omitted generatedAt, comments and conclusions decode as null, and an omitted
     * measurementCharts list decodes as empty. All other fields must be present.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val nibpReportLabel: String,
        val nibpSubLabel: String,
        val generatedAt: String? = null,
        val inpulseLogoFile: String,
        val clinicInfo: ClinicInfoTypst.V2,
        val examInfo: ExamInfo.V1,
        val patientInfo: PatientInfoTypst.V2,
        val resultsTable: ResultsTable.V1,
        val laudistInfo: LaudistInfoTypst.V1,
        val measurementCharts: List<NibpChartTypst.V1> = emptyList(),
        val comments: PdfBuilderDisplayField? = null,
        val conclusions: PdfBuilderDisplayField? = null,
    ) : NibpReportPageTypst

    @Serializable
    sealed interface ExamInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val refCode: PdfBuilderDisplayField? = null,
            val examDate: PdfBuilderDisplayField? = null,
            val drugsInCourse: PdfBuilderDisplayField? = null
        ) : ExamInfo
    }

    @Serializable
    sealed interface ResultsTable {
        /**
         * The name "V1" repeats across interfaces without clashing, because discriminators only
         * need to be unique within one sealed hierarchy.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val headers: List<String>,
            val rows: List<List<String>>,
            val summary: List<String>,
        ) : ResultsTable
    }
}
