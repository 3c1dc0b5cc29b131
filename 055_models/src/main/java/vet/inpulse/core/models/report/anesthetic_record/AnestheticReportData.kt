/*
 * Holds the data for an anesthetic record report as a serializable sealed hierarchy whose only
 * variant, V1, carries section titles, establishment, patient, pre-anesthetic and protocol values
 * as strings, plus nested chart data.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable, it is encoded polymorphically, so kotlinx.serialization writes a
 * class discriminator next to the fields and uses it to pick the variant when decoding.
 */
@Serializable
sealed interface AnestheticReportData {
    /**
     * The "V1" serial name is the discriminator value on the wire, so changing it breaks stored
     * payloads; logoUrl and libVersion have defaults, so they may be missing when decoding.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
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
        val libVersion: String? = null,
    ) : AnestheticReportData
}
