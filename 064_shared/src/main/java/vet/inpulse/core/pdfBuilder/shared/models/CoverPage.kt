/*
 * Defines the versioned, serializable data for an ECG report cover page, split into clinic, exam,
 * patient, observations and laudist sections. Each section is a sealed interface with one V1 data
 * class named "V1", so another version can be added beside it. The cover page holds each section
 * as its concrete V1 type, so a nested section is encoded without a type discriminator.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface CoverPage : LatexPdfPage {
    /**
     * Properties without defaults (the label and the five sections) must be present when decoding,
     * or decoding fails; the nullable ones default to null and may be left out.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val ecgReportLabel: String,
        val clinicInfo: ClinicInfo.V1,
        val examInfo: ExamInfo.V1,
        val patientInfo: PatientInfo.V1,
        val observationsInfo: ObservationsInfo.V1,
        val laudistInfo: LaudistInfo.V1,
        val comments: DisplayField? = null,
        val conclusion: DisplayField? = null,
        val telemedicineCenterLogoUrl: String? = null,
    ) : CoverPage

    @Serializable
    sealed interface ClinicInfo {
        /**
         * Only color is required, and its text form is set by ColorArgbAsHexStringSerializer.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            @Serializable(ColorArgbAsHexStringSerializer::class) val color: ColorArgb,
            val logoUrl: String? = null,
            val name: String? = null,
            val legalName: String? = null,
            val address: String? = null,
        ) : ClinicInfo
    }

    @Serializable
    sealed interface ExamInfo {
        /**
         * identificationLabel is required; every DisplayField may be absent.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val requester: DisplayField? = null,
            val examResponsible: DisplayField? = null,
            val examRefCode: DisplayField? = null,
            val reportDate: DisplayField? = null,
        ) : ExamInfo
    }

    @Serializable
    sealed interface PatientInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val patientLabel: String,
            val name: DisplayField? = null,
            val owner: DisplayField? = null,
            val age: DisplayField? = null,
            val weight: DisplayField? = null,
            val sex: DisplayField? = null,
            val species: DisplayField? = null,
            val breed: DisplayField? = null,
        ) : PatientInfo
    }

    @Serializable
    sealed interface ObservationsInfo {
        /**
         * parameters has no default, so it must be present, but it may be an empty list.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val observationsLabel: String,
            val rhythm: DisplayField? = null,
            val parameters: List<DisplayField>,
        ) : ObservationsInfo
    }

    @Serializable
    sealed interface LaudistInfo {
        /**
         * Every property has a default, so an empty object decodes to a V1 with all fields null.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val signatureUrl: String? = null,
            val name: String? = null,
            val registry: String? = null,
        ) : LaudistInfo
    }
}
