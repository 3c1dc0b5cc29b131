package vet.inpulse.core.pdfBuilder.shared.models.legacy

import kotlinx.serialization.Serializable

data class LegacyCoverPage(
    val clinicColor: String,

    val clinicLogoUrl: String? = null,
    val vetSignatureUrl: String? = null,
    val telemedicineCenterLogoUrl: String? = null,

    val clinicName: String? = null,
    val clinicLegalName: String? = null,
    val clinicAddress: String? = null,
    val reportDate: String? = null,
    val refCode: String? = null,

    val requester: String? = null,
    val examResponsible: String? = null,
    val cardiologist: String? = null,
    val cardiologistRegistry: String? = null,

    val patientName: String? = null,
    val patientOwner: String? = null,
    val age: String? = null,
    val weight: String? = null,
    val animalSex: String? = null,
    val species: String? = null,
    val breed: String? = null,

    val comments: String? = null,
    val conclusion: String? = null,

    val parameters: List<ParameterItem>,

    val labels: Labels
) {
    /**
     * One title/value pair in the observed parameters list. Both strings are required.
     */
    @Serializable
    data class ParameterItem(
        val title: String,
        val value: String
    )

    /**
     * The four section labels are required. Every per-field label is optional and defaults to
     * null.
     */
    @Serializable
    data class Labels(
        val ecgReportLabel: String,
        val identificationLabel: String,
        val patientLabel: String,
        val observedParametersLabel: String,

        val commentsLabel: String? = null,
        val conclusionLabel: String? = null,

        val referenceCodeLabel: String? = null,
        val dateLabel: String? = null,
        val requesterLabel: String? = null,
        val examResponsibleLabel: String? = null,
        val cardiologistRegistryLabel: String? = null,

        val patientNameLabel: String? = null,
        val patientOwnerLabel: String? = null,
        val patientAgeLabel: String? = null,
        val patientWeightLabel: String? = null,
        val patientGenderLabel: String? = null,
        val patientSpeciesLabel: String? = null,
        val patientBreedLabel: String? = null
    )
}
