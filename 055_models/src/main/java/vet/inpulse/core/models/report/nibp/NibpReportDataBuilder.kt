/*
 * Builds the data for an NIBP report from one FullNibpRecord. For each of systolic, mean and
 * diastolic pressure it uses the record's stored result text, or else prints statistics over the
 * individual measurements. It then joins those texts with the record, clinic, patient, vet and
 * chosen-measurement fields, and with labels from the strings repository, into a single
 * NibpReportData.V1. The repository also formats the exam date and the patient text.
 */
package vet.inpulse.core.models.report.nibp

import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.utils.printStatistics
import vet.inpulse.core.models.utils.toResultOrNull

/**
 * The strings repository is the only dependency, and it supplies every localized piece of the
 * report: date text, patient description and labels.
 */
class NibpReportDataBuilder(private val strings: StringsRepository) {

    /**
     * Missing parts of the record never fail the build. An absent clinic, patient, vet or chosen
     * measurement becomes empty text, "-" or null. The owner is the linked owner's name, falling
     * back to the patient's stored ownerName, then to "". The patient's age is computed against
     * the record start, so it reflects the exam day.
     */
    fun buildNibpReportData(fullRecord: FullNibpRecord): NibpReportData {
        // Without a stored result, the statistics are computed from the individual measurements
        val systolicString = if (fullRecord.record.systolicPressureResult.isNullOrEmpty()) {
                // Every element of nibpResults contributes its systolic value. When toResultOrNull
                // gives null, the field shows "-". A null and an empty stored result both count as
                // missing, so an empty stored string is never printed.
                fullRecord.nibpResults.map { it.bloodPressureValues.systolic }
                    .toResultOrNull()
                    ?.printStatistics()
                    ?: "-"
            } else fullRecord.record.systolicPressureResult.orEmpty()

        val meanString = if (fullRecord.record.meanPressureResult.isNullOrEmpty()) {
                // The fallback is the same as for systolic, using each measurement's mean value.
                fullRecord.nibpResults.map { it.bloodPressureValues.mean }
                    .toResultOrNull()
                    ?.printStatistics()
                    ?: "-"
            } else fullRecord.record.meanPressureResult.orEmpty()


        val diastolicString = if (fullRecord.record.diastolicPressureResult.isNullOrEmpty()) {
                // The fallback is the same again, using each measurement's diastolic value.
                fullRecord.nibpResults.map { it.bloodPressureValues.diastolic }
                    .toResultOrNull()
                    ?.printStatistics()
                    ?: "-"
            } else fullRecord.record.diastolicPressureResult.orEmpty()

        // The title fields hold localized labels, while the matching unsuffixed fields hold the
        // record's values.
        return NibpReportData.V1(
            recordId = fullRecord.record.id,
            refCode = fullRecord.record.refCode.orEmpty(),
            examDate = strings.getDate(fullRecord.record.recordStart),
            clinicLogoUrl = fullRecord.clinic?.logoUrl,
            clinicName = fullRecord.clinic?.name.orEmpty(),
            clinicDetail = fullRecord.clinic?.address.orEmpty(),
            patient = fullRecord.patient?.toReportString(
                r = strings,
                referenceDateToDisplayAge = fullRecord.record.recordStart
            ) ?: "-",
            owner = fullRecord.patient?.owner?.name ?: fullRecord.patient?.patient?.ownerName.orEmpty(),
            drugsInCourse = fullRecord.record.drugsInCourse.orEmpty(),
            resultSystolicPressure = systolicString,
            resultMeanPressure = meanString,
            resultDiastolicPressure = diastolicString,
            comments = fullRecord.record.comments.orEmpty(),
            conclusions = fullRecord.record.conclusion.orEmpty(),
            vetName = fullRecord.responsible?.name.orEmpty(),
            vetCRMV = fullRecord.responsible?.professionalRegistration?.toString().orEmpty(),
            vetSignatureUrl = fullRecord.responsible?.signatureUrl,
            nibpMeasurement = fullRecord.chosenMeasurement?.toReportData(),
            nibpResults = fullRecord.nibpResults.map { it.toNibpReportResult() },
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
