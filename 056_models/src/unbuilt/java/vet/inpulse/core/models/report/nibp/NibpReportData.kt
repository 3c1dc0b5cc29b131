/*
 * Gathers everything one blood pressure report needs into one serializable data class that
 * implements INibpReportData. It holds the record identity, clinic, patient and vet details,
 * result strings, the calculator's success output and the per-result collection, together with a
 * matching set of title strings. Every property is a mutable override, so callers can change any
 * value after construction.
 */
package vet.inpulse.core.models.report.nibp

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

@Serializable
data class NibpReportData(
    @Contextual
    override var recordId: Uuid?,
    override var refCode: String,
    override var examDate: String,
    override var clinicLogoUrl: String?,
    override var clinicName: String,
    override var clinicDetail: String,
    override var patient: String,
    override var owner: String,
    override var drugsInCourse: String,
    override var resultSystolicPressure: String,
    override var resultMeanPressure: String,
    override var resultDiastolicPressure: String,
    override var comments: String,
    override var conclusions: String,
    override var vetName: String,
    override var vetCRMV: String,
    override var vetSignatureUrl: String?,
    override var nibpMeasurement: NibpCalculatorOutput.Success?,
    override var nibpResults: Collection<NibpResultElement>,
    override var ownerTitle: String,
    override var patientTitle: String,
    override var drugsInCourseTitle: String,
    override var resultSystolicPressureTitle: String,
    override var resultDiastolicPressureTitle: String,
    override var resultMeanPressureTitle: String,
    override var nibpResultsTitle: String,
    override var measurementTitle: String,
    override var meanTitle: String,
    override var identificationTitle: String,
    override var nibpTitle: String,
    override var nibpSubTitle: String,
    override var commentsTitle: String,
    override var conclusionsTitle: String,
) : INibpReportData {
    companion object {
        /**
         * Belongs to the companion, not to instances, so it is never part of serialized report
         * data.
         */
        const val plusMinusSymbol: String = "±"
    }
}
