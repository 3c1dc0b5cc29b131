/*
 * Models the serializable data for an ECG report's cover page. The V1 record holds the clinic,
 * exam, patient, observations and laudist sections, and each section is its own sealed interface
 * with a V1 variant. When a sealed type is decoded polymorphically, kotlinx.serialization uses the
 * @SerialName tags to pick the variant. Fields with null defaults may be missing from the input
 * and decode as null. Fields without defaults must be present.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

/**
 * Every hierarchy here reuses the discriminator "V1". This does not clash, because each value is
 * resolved only within its own sealed base type.
 */
@Serializable
sealed interface EcgCoverPage : EcgPdfPage {

    @Serializable
    @SerialName("V1")
    data class V1(
        val ecgReportLabel: String,
        val clinicInfo: ClinicInfo.V1,
        val examInfo: ExamInfo.V1,
        val patientInfo: PatientInfo.V1,
        val observationsInfo: ObservationsInfo.V1,
        val laudistInfo: LaudistInfo.V1,
        val comments: PdfBuilderDisplayField? = null,
        val conclusion: PdfBuilderDisplayField? = null,
        val telemedicineCenterLogoUrl: String? = null,
        val generatedAt: String? = null,
    ) : EcgCoverPage

    @Serializable
    sealed interface ClinicInfo {
        /**
         * The custom serializer encodes the color as a hex string. The color has no default, so
         * the input must always carry it.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val color: ColorArgb,
            val logoUrl: String? = null,
            val name: String? = null,
            val legalName: String? = null,
            val address: String? = null,
        ) : ClinicInfo
    }

    @Serializable
    sealed interface ExamInfo {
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
    sealed interface PatientInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val patientLabel: String,
            val name: PdfBuilderDisplayField? = null,
            val owner: PdfBuilderDisplayField? = null,
            val age: PdfBuilderDisplayField? = null,
            val weight: PdfBuilderDisplayField? = null,
            val sex: PdfBuilderDisplayField? = null,
            val species: PdfBuilderDisplayField? = null,
            val breed: PdfBuilderDisplayField? = null,
        ) : PatientInfo
    }

    @Serializable
    sealed interface ObservationsInfo {
        /**
         * The parameters list has no default, so it must be present even when it is empty. The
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

    @Serializable
    sealed interface LaudistInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val signatureUrl: String? = null,
            val name: String? = null,
            val registry: String? = null,
        ) : LaudistInfo
    }
}
