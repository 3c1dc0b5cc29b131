/*
 * Flattens a FullNibpRecord into NibpReportData, using StringsRepository for the exam date, the
 * patient description and every title. Each pressure result prefers the text saved on the record
 * and otherwise falls back to a summary of the matching value across all readings. Missing
 * optional parts become empty strings, "-" or null, depending on the field. The builder holds
 * nothing but strings, so calls do not affect each other.
 */
package vet.inpulse.core.models.report.nibp

import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.utils.printStatistics
import vet.inpulse.core.models.utils.toResultOrNull

class NibpReportDataBuilder(
    private val strings: StringsRepository,
) {
    fun buildNibpReportData(fullRecord: FullNibpRecord): NibpReportData {

        // isNullOrEmpty treats an empty saved string like null: a saved "120" is copied verbatim,
        // while "" or null sends the systolic field to the summary of nibpResults.
        val resultSystolicPressure =
            if (fullRecord.record.systolicPressureResult.isNullOrEmpty()) {
                val systolicValues = fullRecord.nibpResults.map {
                    it.bloodPressureValues.systolic
                }
                // When toResultOrNull yields null the field shows "-"; otherwise the text comes
                // from printStatistics.
                val stats = systolicValues.toResultOrNull()
                stats?.printStatistics() ?: "-"
            } else {
                fullRecord.record.systolicPressureResult
            }
        // Same fallback as the systolic block, reading each result's mean value; keep the three
        // blocks in step when changing one.
        val resultMeanPressure =
            if (fullRecord.record.meanPressureResult.isNullOrEmpty()) {
                val meanValues = fullRecord.nibpResults.map {
                    it.bloodPressureValues.mean
                }
                val stats = meanValues.toResultOrNull()
                stats?.printStatistics() ?: "-"
            } else {
                fullRecord.record.meanPressureResult
            }
        // Same fallback again, for diastolic values.
        val resultDiastolicPressure =
            if (fullRecord.record.diastolicPressureResult.isNullOrEmpty()) {
                val diastolicValues = fullRecord.nibpResults.map {
                    it.bloodPressureValues.diastolic
                }
                val stats = diastolicValues.toResultOrNull()
                stats?.printStatistics() ?: "-"
            } else {
                fullRecord.record.diastolicPressureResult
            }

        return NibpReportData(

            recordId = fullRecord.record.id,
            refCode = fullRecord.record.refCode ?: "",
            clinicLogoUrl = fullRecord.clinic?.logoUrl,
            clinicName = fullRecord.clinic?.name ?: "",
            clinicDetail = fullRecord.clinic?.address ?: "",
            patient = fullRecord.patient?.toReportString(strings = strings, refDate = fullRecord.record.recordStart) ?: "-",
            owner = fullRecord.patient?.owner?.name ?: fullRecord.patient?.patient?.ownerName ?: "",
            examDate = strings.getDate(fullRecord.record.recordStart),
            drugsInCourse = fullRecord.record.drugsInCourse ?: "",
            resultSystolicPressure = resultSystolicPressure,
            resultMeanPressure = resultMeanPressure,
            resultDiastolicPressure = resultDiastolicPressure,
            nibpResults = fullRecord.nibpResults,
            comments = fullRecord.record.comments ?: "",
            conclusions = fullRecord.record.conclusion ?: "",
            vetName = fullRecord.responsible?.name ?: "",
            vetCRMV = fullRecord.responsible?.professionalRegistration?.toString() ?: "",
            vetSignatureUrl = fullRecord.responsible?.signatureUrl,

            nibpMeasurement = fullRecord.chosenMeasurement,

            ownerTitle = strings.get(CommonStrings.OWNER),
            patientTitle = strings.get(CommonStrings.PATIENT),
            drugsInCourseTitle = strings.get(CommonStrings.DRUGS_IN_COURSE),

            resultSystolicPressureTitle = strings.get(CommonStrings.SYSTOLIC_PRESSURE),
            resultDiastolicPressureTitle = strings.get(CommonStrings.DIASTOLIC_PRESSURE),
            resultMeanPressureTitle = strings.get(CommonStrings.MEAN_PRESSURE),
            nibpResultsTitle = strings.get(CommonStrings.TITLE_RESULTS),

            measurementTitle = strings.get(CommonStrings.MEASUREMENT),
            meanTitle = strings.get(CommonStrings.MEAN),
            identificationTitle = strings.get(CommonStrings.IDENTIFICATION),

            nibpTitle = strings.get(CommonStrings.NIBP_TITLE),
            nibpSubTitle = strings.get(CommonStrings.NIBP_SUBTITLE),

            commentsTitle = strings.get(CommonStrings.COMMENTS),
            conclusionsTitle = strings.get(CommonStrings.CONCLUSIONS),
        )
    }
}
