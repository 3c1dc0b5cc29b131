/*
 * Converts an ECG cover page model into its Typst counterpart, handling only the V1 form. Each
 * nested section, clinic, exam, patient, observations and laudist, is rebuilt as its Typst V1 type
 * by copying fields across. File paths for the logos and the signature are not read from the
 * source model. The caller supplies them and they are placed into the matching nested objects.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg.converters

import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.typst.models.ClinicInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.LaudistInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.PatientInfoTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.EcgCoverPageTypst

@Suppress("LongParameterList")
internal fun EcgCoverPage.toTypst(
    inpulseLogoFile: String,
    clinicLogoFile: String?,
    laudistSignatureFile: String?,
    telemedicineCenterLogoFile: String?,
): EcgCoverPageTypst = when (this) {
    is EcgCoverPage.V1 -> EcgCoverPageTypst.V1(
        ecgReportLabel = ecgReportLabel,
        inpulseLogoFile = inpulseLogoFile,
        clinicInfo = clinicInfo.run {
            // The clinic colour is converted to its HTML string form. The logo path comes from the
            // clinicLogoFile parameter, which may be null.
            ClinicInfoTypst.V1(
                clinicColor = color.asHtmlString(),
                clinicLogoFile = clinicLogoFile,
                name = name,
                legalName = legalName,
                address = address,
            )
        },
        examInfo = examInfo.run {
            EcgCoverPageTypst.ExamInfo.V1(
                identificationLabel = identificationLabel,
                requester = requester,
                examResponsible = examResponsible,
                examRefCode = examRefCode,
                reportDate = reportDate,
            )
        },
        patientInfo = patientInfo.run {
            // Patient fields are copied one for one with no change.
            PatientInfoTypst.V1(
                patientLabel = patientLabel,
                name = name,
                owner = owner,
                age = age,
                weight = weight,
                sex = sex,
                species = species,
                breed = breed,
            )
        },
        observationsInfo = observationsInfo.run {
            EcgCoverPageTypst.ObservationsInfo.V1(
                observationsLabel = observationsLabel,
                rhythm = rhythm,
                parameters = parameters,
            )
        },
        laudistInfo = laudistInfo.run {
            // The signature path comes from the laudistSignatureFile parameter, not from
            // laudistInfo. Only name and registry are taken from the source.
            LaudistInfoTypst.V1(
                signatureFile = laudistSignatureFile,
                name = name,
                registry = registry,
            )
        },
        comments = comments,
        conclusion = conclusion,
        telemedicineCenterLogoFile = telemedicineCenterLogoFile,
        generatedAt = generatedAt,
    )
}
