/*
 * Serializable data for an anesthetic report page: one top-level V1 record made up of exam,
 * patient, clinic, pre-anesthetic, protocol, chart, event and post-operative sections. Each
 * section is its own sealed interface with a single V1 case, so a new layout can be added as
 * another subtype next to the existing one.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst

/**
 * Being sealed and serializable, instances are encoded polymorphically, and the SerialName on each
 * subtype becomes its class discriminator value.
 */
@Serializable
sealed interface AnestheticReportPageTypst {

    /**
     * The three charts, the legend and the events label are nullable with null defaults, and
     * monitorEvents defaults to empty, so input that omits them still decodes.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val anestheticReportLabel: String,
        val generatedAt: String? = null,
        val inpulseLogoFile: String,
        val clinicInfo: ClinicInfoTypst.V2,
        val examInfo: ExamInfo.V1,
        val patientInfo: PatientInfoTypst.V2,
        val preAnestheticEvaluation: PreAnestheticEvaluation.V1,
        val protocol: TransAnestheticProtocol.V1,
        val resumeChart: ResumeChartTypst.V1? = null,
        val drugInfusionsChart: DrugInfusionsChartTypst.V1? = null,
        val extraValuesChart: ExtraValuesChartTypst.V1? = null,
        val monitorEvents: List<MonitorEventEntry> = emptyList(),
        val monitorEventsSectionLabel: String? = null,
        val chartLegend: ChartLegendTypst.V1? = null,
        val postOperative: PostOperative.V1,
        val laudistInfo: LaudistInfoTypst.V2
    ) : AnestheticReportPageTypst

    /**
     * Every subtype here is named "V1", which works because each serial name only has to be unique
     * within its own sealed hierarchy.
     */
    @Serializable
    sealed interface ExamInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val examRefCode: PdfBuilderDisplayField? = null,
            val examDate: PdfBuilderDisplayField? = null,
            val procedure: PdfBuilderDisplayField? = null,
            val surgeon: PdfBuilderDisplayField? = null,
            val auxiliaries: PdfBuilderDisplayField? = null
        ) : ExamInfo
    }

    @Serializable
    sealed interface PreAnestheticEvaluation {
        /**
         * The rows field is a nested list: each inner list is one row of display fields, and rows
         * can differ in length.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val rows: List<List<PdfBuilderDisplayField>>,
            val drugs: PdfBuilderDisplayField? = null,
            val exams: PdfBuilderDisplayField? = null
        ) : PreAnestheticEvaluation
    }

    /**
     * Only title is required, and every field after it may be null.
     */
    @Serializable
    sealed interface TransAnestheticProtocol {
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val anesthesiaStart: PdfBuilderDisplayField? = null,
            val anesthesiaEnd: PdfBuilderDisplayField? = null,
            val ventilation: PdfBuilderDisplayField? = null,
            val preOpMpa: PdfBuilderDisplayField? = null,
            val preOpInduction: PdfBuilderDisplayField? = null,
            val preOpRegionalBlock: PdfBuilderDisplayField? = null
        ) : TransAnestheticProtocol
    }

    /**
     * If comments is absent, it decodes to null.
     */
    @Serializable
    sealed interface PostOperative {
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val comments: PdfBuilderDisplayField? = null
        ) : PostOperative
    }
}
