/*
 * Turns a flat cover page, where every clinic, exam, patient and laudist value is a top-level
 * nullable string, into the nested CoverPage.V1 model. toCoverPage reads the values together with
 * the Labels bundle and pairs each value with its matching label as a DisplayField. It groups the
 * results into clinic, exam, patient, observations and laudist sections and parses clinicColor
 * with ColorArgb.fromHtmlString. Parameters are copied in list order, each item labelled by its
 * own title. The URLs and the cardiologist name and registry are passed through as plain strings
 * with no label.
 */
package vet.inpulse.core.pdfBuilder.shared.models.legacy

import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.shared.utils.ColorArgb

// A field is only shown when both its value and its label are present
fun LegacyCoverPage.toCoverPage(): CoverPage = CoverPage.V1(
    ecgReportLabel = labels.ecgReportLabel,
    clinicInfo = CoverPage.ClinicInfo.V1(
        color = ColorArgb.fromHtmlString(clinicColor),
        logoUrl = clinicLogoUrl,
        name = clinicName,
        legalName = clinicLegalName,
        address = clinicAddress,
    ),
    examInfo = CoverPage.ExamInfo.V1(
        identificationLabel = labels.identificationLabel,
        requester = requester?.let { requester -> labels.requesterLabel?.let { label -> DisplayField(label, requester) } },
        examResponsible = examResponsible?.let { examResponsible -> labels.examResponsibleLabel?.let { label -> DisplayField(label, examResponsible) } },
        examRefCode = refCode?.let { refCode -> labels.referenceCodeLabel?.let { label -> DisplayField(label, refCode) } },
        reportDate = reportDate?.let { reportDate -> labels.dateLabel?.let { label -> DisplayField(label, reportDate) } },
    ),
    patientInfo = CoverPage.PatientInfo.V1(
        patientLabel = labels.patientLabel,
        name = patientName?.let { patientName -> labels.patientNameLabel?.let { label -> DisplayField(label, patientName) } },
        owner = patientOwner?.let { patientOwner -> labels.patientOwnerLabel?.let { label -> DisplayField(label, patientOwner) } },
        age = age?.let { age -> labels.patientAgeLabel?.let { label -> DisplayField(label, age) } },
        weight = weight?.let { weight -> labels.patientWeightLabel?.let { label -> DisplayField(label, weight) } },
        sex = animalSex?.let { animalSex -> labels.patientGenderLabel?.let { label -> DisplayField(label, animalSex) } },
        species = species?.let { species -> labels.patientSpeciesLabel?.let { label -> DisplayField(label, species) } },
        breed = breed?.let { breed -> labels.patientBreedLabel?.let { label -> DisplayField(label, breed) } }
    ),
    observationsInfo = CoverPage.ObservationsInfo.V1(
        observationsLabel = labels.observedParametersLabel,
        parameters = parameters.map { DisplayField(it.title, it.value) }
    ),
    laudistInfo = CoverPage.LaudistInfo.V1(
        signatureUrl = vetSignatureUrl,
        name = cardiologist,
        registry = cardiologistRegistry
    ),
    comments = comments?.let { comments ->
        labels.commentsLabel?.let { label ->
            DisplayField(label, comments)
        }
    },
    conclusion = conclusion?.let { conclusion ->
        labels.conclusionLabel?.let { label ->
            DisplayField(label, conclusion)
        }
    },
    telemedicineCenterLogoUrl = telemedicineCenterLogoUrl,
)
/**
 * clinicColor is the only required string, and parameters and labels are also required; every
 * other value defaults to null. A null value gives a null field in the converted CoverPage. For
 * example, weight = "12 kg" with patientWeightLabel = "Weight" becomes DisplayField("Weight", "12
 * kg"). If patientWeightLabel is null, the weight field is null even though the value is set.
 */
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
    // Each item becomes DisplayField(title, value) in the observations section, in the same order,
    // so an empty list gives an empty parameters list.
    @Serializable
    data class ParameterItem(
        val title: String,
        val value: String
    )

    // The four required labels are copied directly as section headings, for the ECG report,
    // identification, patient and observed parameters. Each nullable label gates its matching
    // value during conversion, so a missing label removes that field from the cover page even when
    // the value is present.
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
