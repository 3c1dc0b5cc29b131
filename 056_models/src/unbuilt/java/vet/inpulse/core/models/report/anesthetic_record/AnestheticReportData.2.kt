/*
 * Holds an anesthetic record report's text and chart data as a versioned value that
 * kotlinx.serialization can encode and decode through the sealed base type.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable, the interface lets decoding pick the concrete version from the
 * class discriminator in the input.
 */
@Serializable
sealed interface AnestheticReportData {
    /**
     * The serial name, not the class name, is written as the discriminator, so stored data depends
     * on "V1" staying unchanged. Only softwareVersion and logoUrl have defaults and may be absent
     * from input. Every other field is required, and all fields except chartData are plain
     * strings.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val softwareVersion: String = "",
        val titleIdentification: String,
        val titlePreAnestheticEvaluation: String,
        val titleProtocol: String,
        val titlePostOperative: String,
        val establishmentName: String,
        val establishmentAddress: String,
        val logoUrl: String? = null,
        val responsibleName: String,
        val responsibleProfessionalRegistration: String,
        val patient: String,
        val patientOwnerName: String,
        val examRefCode: String,
        val examDate: String,
        val surgeon: String,
        val auxiliaries: String,
        val procedure: String,
        val preAnestheticAsa: String,
        val preAnestheticState: String,
        val preAnestheticPain: String,
        val preAnestheticTemperature: String,
        val preAnestheticFc: String,
        val preAnestheticFr: String,
        val preAnestheticFasting: String,
        val preAnestheticHydration: String,
        val preAnestheticTpc: String,
        val preAnestheticDrugs: String,
        val preAnestheticExams: String,
        val anesthesiaStart: String,
        val anesthesiaEnd: String,
        val ventilation: String,
        val preOperativeMpa: String,
        val preOperativeInduction: String,
        val preOperativeRegionalBlock: String,
        val postOperativesComment: String,
        val chartData: AnestheticReportChartData,
    ): AnestheticReportData
}
