package vet.inpulse.core.models.report.nibp

import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.utils.printStatistics
import vet.inpulse.core.models.utils.toResultOrNull

/**
 * Turns a stored NIBP record into the V1 report payload, with every label taken from the strings
 * repository so the report follows its language.
 */
class NibpReportDataBuilder(private val strings: StringsRepository) {

    /**
     * Missing optional fields become empty strings, or "-" for the patient and pressures, so the
     * report never holds null text, except the logo, signature URL and chosen measurement.
     */
    fun buildNibpReportData(fullRecord: FullNibpRecord): NibpReportData {
        // Without a stored result, the statistics are computed from the individual measurements
        val systolicString = if (fullRecord.record.systolicPressureResult.isNullOrEmpty()) {
                // An empty string counts as no stored result, just like null, so the statistics
                // are recomputed from the measurements; "-" is used when toResultOrNull gives
                // null.
                fullRecord.nibpResults.map { it.bloodPressureValues.systolic }
                    .toResultOrNull()
                    ?.let(::printStatistics)
                    ?: "-"
            } else fullRecord.record.systolicPressureResult.orEmpty()

        // Same fallback as systolic, reading the mean of each measurement.
        val meanString = if (fullRecord.record.meanPressureResult.isNullOrEmpty()) {
                fullRecord.nibpResults.map { it.bloodPressureValues.mean }
                    .toResultOrNull()
                    ?.let(::printStatistics)
                    ?: "-"
            } else fullRecord.record.meanPressureResult.orEmpty()


        // Same fallback as systolic, reading the diastolic value of each measurement.
        val diastolicString = if (fullRecord.record.diastolicPressureResult.isNullOrEmpty()) {
                fullRecord.nibpResults.map { it.bloodPressureValues.diastolic }
                    .toResultOrNull()
                    ?.let(::printStatistics)
                    ?: "-"
            } else fullRecord.record.diastolicPressureResult.orEmpty()

        // Fields ending in an underscore, and the title fields, hold localized labels, while the
        // matching unsuffixed fields hold the record's values.
        return NibpReportData.V1(
            recordId = fullRecord.record.id,
            recordRefCode = fullRecord.record.refCode.orEmpty(),
            recordDate = strings.getDate(fullRecord.record.recordStart),
            clinicLogoUrl = fullRecord.clinic?.logoUrl,
            clinicName = fullRecord.clinic?.name.orEmpty(),
            clinicAddress = fullRecord.clinic?.address.orEmpty(),
            patient = fullRecord.patient?.toReportString(
                strings = strings,
                recordStart = fullRecord.record.recordStart
            ) ?: "-",
            owner = fullRecord.patient?.owner?.name ?: fullRecord.patient?.patient?.ownerName.orEmpty(),
            drugsInCourse = fullRecord.record.drugsInCourse.orEmpty(),
            systolicPressure = systolicString,
            meanPressure = meanString,
            diastolicPressure = diastolicString,
            comments = fullRecord.record.comments.orEmpty(),
            conclusion = fullRecord.record.conclusion.orEmpty(),
            responsibleName = fullRecord.responsible?.name.orEmpty(),
            responsibleRegistration = fullRecord.responsible?.professionalRegistration?.toString().orEmpty(),
            responsibleSignatureUrl = fullRecord.responsible?.signatureUrl,
            chosenMeasurement = fullRecord.chosenMeasurement?.toReportData(),
            nibpResults = fullRecord.nibpResults.map { it.toNibpReportResult() },
            owner_ = strings.get(CommonStrings.OWNER),
            patient_ = strings.get(CommonStrings.PATIENT),
            drugsInCourse_ = strings.get(CommonStrings.DRUGS_IN_COURSE),
            systolicPressure_ = strings.get(CommonStrings.SYSTOLIC_PRESSURE),
            diastolicPressure_ = strings.get(CommonStrings.DIASTOLIC_PRESSURE),
            meanPressure_ = strings.get(CommonStrings.MEAN_PRESSURE),
            title_results = strings.get(CommonStrings.TITLE_RESULTS),
            title_measurements = strings.get(CommonStrings.MEASUREMENT),
            title_mean = strings.get(CommonStrings.MEAN),
            title_identification = strings.get(CommonStrings.IDENTIFICATION),
            nibpTitle = strings.get(CommonStrings.NIBP_TITLE),
            nibpSubtitle = strings.get(CommonStrings.NIBP_SUBTITLE),
            comments_ = strings.get(CommonStrings.COMMENTS),
            conclusion_ = strings.get(CommonStrings.CONCLUSIONS),
        )
    }
}
