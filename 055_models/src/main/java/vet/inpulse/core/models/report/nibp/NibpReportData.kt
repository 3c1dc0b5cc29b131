/*
 * Holds the data for a blood pressure report as one serializable payload: identification, results,
 * comments and section titles all arrive as ready-made strings, alongside an optional full
 * measurement and a collection of results.
 */
package vet.inpulse.core.models.report.nibp

import kotlin.uuid.Uuid
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed and serializable, encoding through it writes a class
 * discriminator, and "V1" selects this layout when decoding.
 */
@Serializable
sealed interface NibpReportData {

    @Serializable
    @SerialName("V1")
    data class V1(
        @Contextual val recordId: Uuid?,
        val refCode: String,
        val examDate: String,
        val clinicLogoUrl: String?,
        val clinicName: String,
        val clinicDetail: String,
        val patient: String,
        val owner: String,
        val drugsInCourse: String,
        val resultSystolicPressure: String,
        val resultMeanPressure: String,
        val resultDiastolicPressure: String,
        val comments: String,
        val conclusions: String,
        val vetName: String,
        val vetCRMV: String,
        val vetSignatureUrl: String?,
        val nibpMeasurement: NibpReportFullMeasurement?,
        val nibpResults: Collection<NibpReportResult>,
        val ownerTitle: String,
        val patientTitle: String,
        val drugsInCourseTitle: String,
        val resultSystolicPressureTitle: String,
        val resultDiastolicPressureTitle: String,
        val resultMeanPressureTitle: String,
        val nibpResultsTitle: String,
        val measurementTitle: String,
        val meanTitle: String,
        val identificationTitle: String,
        val nibpTitle: String,
        val nibpSubTitle: String,
        val commentsTitle: String,
        val conclusionsTitle: String
    ) : NibpReportData

    companion object {
        /**
         * Unicode U+00B1, the plus-minus sign.
         */
        const val plusMinusSymbol: String = "\u00b1"
    }
}
