/*
 * Models the data for an ECG report cover page as serializable, versioned types: the top-level V1
 * page holds clinic, exam, patient, observation and laudist sections plus optional fields. Each
 * nested section is a sealed interface with its own V1 variant, and the @SerialName "V1" marks
 * which variant is used when a value is serialized through its sealed type.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst

@Serializable
sealed interface EcgCoverPageTypst {

    /**
     * Nullable fields default to null, so input may omit them; the two strings and five sections
     * are required.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val ecgReportLabel: String,
        val inpulseLogoFile: String,
        val clinicInfo: ClinicInfoTypst.V1,
        val examInfo: ExamInfo.V1,
        val patientInfo: PatientInfoTypst.V1,
        val observationsInfo: ObservationsInfo.V1,
        val laudistInfo: LaudistInfoTypst.V1,
        val comments: PdfBuilderDisplayField? = null,
        val conclusion: PdfBuilderDisplayField? = null,
        val telemedicineCenterLogoFile: String? = null,
        val generatedAt: String? = null,
    ) : EcgCoverPageTypst

    @Serializable
    sealed interface ExamInfo {
        /**
         * Only identificationLabel is required; the other four fields may be absent.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val requester: PdfBuilderDisplayField? = null,
            val examResponsible: PdfBuilderDisplayField? = null,
            val examRefCode: PdfBuilderDisplayField? = null,
            val reportDate: PdfBuilderDisplayField? = null,
        ) : ExamInfo
    }

    @Serializable
    sealed interface ObservationsInfo {
        /**
         * Parameters has no default, so it must be present even when the list is empty, while
         * rhythm may be omitted.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val observationsLabel: String,
            val rhythm: PdfBuilderDisplayField? = null,
            val parameters: List<PdfBuilderDisplayField>,
        ) : ObservationsInfo
    }
}
