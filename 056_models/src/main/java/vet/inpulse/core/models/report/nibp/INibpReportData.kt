/*
 * Declares the mutable fields a noninvasive blood pressure report is filled from. These cover
 * record and clinic identity, patient, owner and drug text, the three pressure results with the
 * individual readings and the chosen measurement, free-text notes, and the responsible vet. Each
 * data field is paired with a title property.
 */
package vet.inpulse.core.models.report.nibp

import kotlin.uuid.Uuid

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

interface INibpReportData {
    /**
     * Nullable here, unlike refCode, which is a plain String.
     */
    var recordId: Uuid?
    var refCode : String
    var examDate : String

    /**
     * Optional image references are nullable; the other text fields are not.
     */
    var clinicLogoUrl : String?
    var clinicName : String
    var clinicDetail : String

    var patient : String
    var owner : String
    var drugsInCourse : String
    /**
     * Already formatted text rather than numbers, so a renderer prints it as is.
     */
    var resultSystolicPressure : String
    var resultMeanPressure : String
    var resultDiastolicPressure : String
    var nibpResults : Collection<NibpResultElement>
    var comments : String
    var conclusions : String

    var vetName : String
    var vetCRMV : String
    var vetSignatureUrl : String?

    var nibpMeasurement : NibpCalculatorOutput.Success?

    var patientTitle : String
    var ownerTitle : String
    var drugsInCourseTitle : String

    /**
     * NibpReportDataBuilder fills every title from StringsRepository lookups, so titles hold label
     * text and never record data.
     */
    var resultSystolicPressureTitle : String
    var resultMeanPressureTitle : String
    var resultDiastolicPressureTitle : String

    var measurementTitle : String
    var identificationTitle : String
    var meanTitle : String

    var nibpTitle : String
    var nibpSubTitle : String

    var commentsTitle : String
    var conclusionsTitle : String
    var nibpResultsTitle : String
}
