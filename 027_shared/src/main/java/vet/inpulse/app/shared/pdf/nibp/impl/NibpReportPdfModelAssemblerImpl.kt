/*
 * Builds the page model for a non-invasive blood pressure PDF report from a full record, turning
 * localized strings, theme colors and record data into the report's value objects. assembleModel
 * builds the clinic, exam, patient, results table, optional chart and signer sections in turn,
 * then wraps them in a NibpReportPage.V1. Most labels come from the injected StringsRepository,
 * while the "not informed" and "generated at" texts come from Compose resources through the
 * suspending getString, which is why assembleModel suspends. The injected time zone formats the
 * row and chart times, and the generation stamp reads the system clock when the model is
 * assembled.
 */
package vet.inpulse.app.shared.pdf.nibp.impl

import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generated_at
import zalnenex.app.generated.resources.not_informed
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.pdf.nibp.NibpReportPdfModelAssembler
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.acquisitionColorsLight
import vet.inpulse.app.theme.primaryLight
import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings.ARTERIAL_PRESSURE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.COMMENTS
import vet.inpulse.core.models.repository.internationalization.CommonStrings.CONCLUSIONS
import vet.inpulse.core.models.repository.internationalization.CommonStrings.DATE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.DIASTOLIC
import vet.inpulse.core.models.repository.internationalization.CommonStrings.DIASTOLIC_PRESSURE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.DRUGS_IN_COURSE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.IDENTIFICATION
import vet.inpulse.core.models.repository.internationalization.CommonStrings.MEAN
import vet.inpulse.core.models.repository.internationalization.CommonStrings.MEAN_PRESSURE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.MEASUREMENT
import vet.inpulse.core.models.repository.internationalization.CommonStrings.NIBP_SUBTITLE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.NIBP_TITLE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.OSCILLOMETRIC_CURVE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.OWNER
import vet.inpulse.core.models.repository.internationalization.CommonStrings.PATIENT
import vet.inpulse.core.models.repository.internationalization.CommonStrings.REFERENCE_CODE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.SYSTOLIC
import vet.inpulse.core.models.repository.internationalization.CommonStrings.SYSTOLIC_PRESSURE
import vet.inpulse.core.models.repository.internationalization.CommonStrings.TITLE_RESULTS
import vet.inpulse.core.models.utils.printStatistics
import vet.inpulse.core.models.utils.toResultOrNull
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage

/**
 * Holds only its two constructor values, so each call depends solely on them, the record passed in
 * and the current clock.
 */
class NibpReportPdfModelAssemblerImpl(
    private val stringsRepository: StringsRepository,
    private val timeZone: TimeZone,
) : NibpReportPdfModelAssembler {
    /**
     * Optional text in the record, such as reference code, drugs, comments and conclusions,
     * becomes a null field rather than a blank entry. Patient and owner always get a value,
     * falling back to the not-informed text.
     */
    override suspend fun assembleModel(fullRecord: FullNibpRecord): NibpReportPage {
        // Every clinic field is nullable so a record without a clinic still builds.
        val clinicInfo = ReportClinicInfo.V2(
            color = primaryLight.toColorArgb(),
            logoUrl = fullRecord.clinic?.logoUrl,
            name = fullRecord.clinic?.name,
            legalName = fullRecord.clinic?.legalName,
            detail = fullRecord.clinic?.address,
        )

        // refCode and drugsInCourse stay null when the record lacks them, so those fields are left
        // off. examDate is always filled because recordStart is formatted directly.
        val examInfo = NibpReportPage.ExamInfo.V1(
            identificationLabel = stringsRepository.get(IDENTIFICATION),
            refCode = fullRecord.record.refCode?.toDisplayField(
                label = stringsRepository.get(REFERENCE_CODE)
            ),
            examDate = stringsRepository.getDate(fullRecord.record.recordStart).toDisplayField(
                label = stringsRepository.get(DATE)
            ),
            drugsInCourse = fullRecord.record.drugsInCourse?.toDisplayField(
                label = stringsRepository.get(DRUGS_IN_COURSE)
            )
        )
        // Fetched once and reused as the fallback for both the patient and the owner field.
        val notInformedText = getString(Res.string.not_informed)
        // The owner name is taken first from the linked owner entity, then from the ownerName
        // stored on the patient, then the not-informed text. When fullRecord.patient is null, both
        // the patient and owner fields show the not-informed text.
        val patientInfo = ReportPatientInfo.V2(
            patient = (fullRecord.patient?.let {
                // recordStart is passed as the reference date for the displayed age, so the age is
                // taken at the exam start rather than at the time the report is assembled.
                it.toReportString(
                    r = stringsRepository,
                    referenceDateToDisplayAge = fullRecord.record.recordStart
                )
            } ?: notInformedText)
                .toDisplayField(label = stringsRepository.get(PATIENT)),
            owner = (fullRecord.patient?.owner?.name
                ?: fullRecord.patient?.patient?.ownerName
                ?: notInformedText)
                .toDisplayField(label = stringsRepository.get(OWNER))
        )

        // A stored systolic result wins only when it is non-null and non-empty; otherwise the
        // summary is computed from the non-deleted entries in nibpResults, and falls
        // back to "-" when toResultOrNull yields null.
        val systolicString = fullRecord.record.systolicPressureResult
            .takeIf { it.isNullOrEmpty().not() }
            ?: fullRecord.nibpResults
                .filter { it.deleted.not() }
                .map { it.bloodPressureValues.systolic }
                .toResultOrNull()
                ?.printStatistics()
            ?: "-"
        // Same precedence as systolic: stored non-empty mean text first, then statistics over the
        // non-deleted nibpResults, then "-".
        val meanString = fullRecord.record.meanPressureResult
            .takeIf { it.isNullOrEmpty().not() }
            ?: fullRecord.nibpResults
                .filter { it.deleted.not() }
                .map { it.bloodPressureValues.mean }
                .toResultOrNull()
                ?.printStatistics()
            ?: "-"
        // Same precedence as systolic: stored non-empty diastolic text first, then statistics over
        // the non-deleted nibpResults, then "-".
        val diastolicString = fullRecord.record.diastolicPressureResult
            .takeIf { it.isNullOrEmpty().not() }
            ?: fullRecord.nibpResults
                .filter { it.deleted.not() }
                .map { it.bloodPressureValues.diastolic }
                .toResultOrNull()
                ?.printStatistics()
            ?: "-"

        // Table rows skip deleted entries, as do the computed summary strings above.
        val resultsTable = NibpReportPage.ResultsTable.V1(
            title = stringsRepository.get(TITLE_RESULTS),
            measurementLabel = stringsRepository.get(MEASUREMENT),
            systolicColumnLabel = stringsRepository.get(SYSTOLIC_PRESSURE),
            meanColumnLabel = stringsRepository.get(MEAN_PRESSURE),
            diastolicColumnLabel = stringsRepository.get(DIASTOLIC_PRESSURE),
            rows = fullRecord.nibpResults
                .filter { it.deleted.not() }
                .sortedBy { it.timestamp }
                .map { record ->
                    NibpReportPage.ResultsTable.Row(
                        time = stringsRepository.getTime(record.timestamp, timeZone),
                        systolicMmHg = record.bloodPressureValues.systolic.value.mmHgToString(),
                        meanMmHg = record.bloodPressureValues.mean.value.mmHgToString(),
                        diastolicMmHg = record.bloodPressureValues.diastolic.value.mmHgToString(),
                    )
                },
            summary = NibpReportPage.ResultsTable.Summary(
                label = stringsRepository.get(MEAN),
                systolicFormatted = systolicString,
                meanFormatted = meanString,
                diastolicFormatted = diastolicString,
            )
        )

        // Holds at most one chart: the chosen measurement when present, otherwise the list is
        // empty and the page gets no chart.
        val measurements = buildList {
            fullRecord.chosenMeasurement?.let {
                // Only a NibpCalculatorOutput.Success receiver is accepted by toReportMeasurement,
                // so chosenMeasurement must already be of that type here.
                add(it.toReportMeasurement())
            }
        }

        // When no responsible person is set, all three fields are null. registry is the toString
        // form of professionalRegistration.
        val laudistInfo = ReportLaudistInfo.V1(
            signatureUrl = fullRecord.responsible?.signatureUrl,
            name = fullRecord.responsible?.name,
            registry = fullRecord.responsible?.professionalRegistration?.toString()
        )

        // generatedAt is computed at this point from the clock, so two assemblies of the same
        // record differ in that field even when everything else matches.
        return NibpReportPage.V1(
            nibpReportLabel = stringsRepository.get(NIBP_TITLE),
            nibpSubLabel = stringsRepository.get(NIBP_SUBTITLE),
            generatedAt = getGeneratedAtText(),
            clinicInfo = clinicInfo,
            examInfo = examInfo,
            patientInfo = patientInfo,
            resultsTable = resultsTable,
            measurementCharts = measurements,
            comments = fullRecord.record.comments?.toDisplayField(
                label = stringsRepository.get(COMMENTS)
            ),
            conclusions = fullRecord.record.conclusion?.toDisplayField(
                label = stringsRepository.get(CONCLUSIONS)
            ),
            laudistInfo = laudistInfo,
        )
    }

    /**
     * Maps a successful calculator output to a chart. The deflation, oscillometry and envelope
     * series pass through unchanged, and each marker takes its sampleIndex from the matching
     * bloodPressureIndexes entry. All three markers share one color and are told apart only by
     * their labels.
     */
    private fun NibpCalculatorOutput.Success.toReportMeasurement(): NibpReportPage.MeasurementChart.V1 {
        // Read once so that the systolic, mean and diastolic markers get the identical ARGB value.
        val markerColor = acquisitionColorsLight.nibp.toColorArgb()

        // The y-axis label appends a fixed "(mmHg)" unit to the localized text, giving a label
        // such as the arterial pressure text followed by " (mmHg)". The chart time uses the same
        // time zone as the table rows.
        return NibpReportPage.MeasurementChart.V1(
            yAxisLabel = "${stringsRepository.get(ARTERIAL_PRESSURE)} (mmHg)",
            xAxisLabel = stringsRepository.get(OSCILLOMETRIC_CURVE),
            time = stringsRepository.getTime(
                msSinceEpoch = measurementTime,
                timeZone = timeZone
            ),
            deflation = deflation,
            oscillometry = oscillometry,
            envelope = envelope,
            systolicMarker = NibpReportPage.MeasurementChart.Marker(
                label = stringsRepository.get(SYSTOLIC),
                sampleIndex = bloodPressureIndexes.systolic.value,
                color = markerColor
            ),
            meanMarker = NibpReportPage.MeasurementChart.Marker(
                label = stringsRepository.get(MEAN),
                sampleIndex = bloodPressureIndexes.mean.value,
                color = markerColor
            ),
            diastolicMarker = NibpReportPage.MeasurementChart.Marker(
                label = stringsRepository.get(DIASTOLIC),
                sampleIndex = bloodPressureIndexes.diastolic.value,
                color = markerColor
            ),
            oscillometryColor = acquisitionColorsLight.nibpOsc.toColorArgb(),
            envelopeColor = acquisitionColorsLight.nibpEnvelope.toColorArgb(),
            gridColor = acquisitionColorsLight.gridDiv.toColorArgb(),
            labelsColor = Color.Black.toColorArgb()
        )
    }

    /**
     * Pairs a localized label with this string as its value. It is used for every labeled text
     * field on the page, with the label fetched by the caller.
     */
    private fun String.toDisplayField(label: String): PdfBuilderDisplayField {
        return PdfBuilderDisplayField(
            label = label,
            value = this
        )
    }

    /**
     * Appends the unit after a space with no rounding or locale formatting, so 120 becomes "120
     * mmHg" and -5 becomes "-5 mmHg".
     */
    private fun Int.mmHgToString(): String {
        return "$this mmHg"
    }

    /**
     * Joins the localized prefix and the current date and time with a single space, giving the
     * prefix followed by whatever getDateAtTime returns for now.
     */
    private suspend fun getGeneratedAtText(): String {
        val prefix = getString(Res.string.generated_at)
        // Taken as epoch milliseconds at call time, so the stamp reflects when the model is
        // assembled, not when the exam took place.
        val timestamp = Clock.System.now().toEpochMilliseconds()

        // getDateAtTime is called here without the injected time zone, unlike getTime for the
        // table rows and the chart.
        return "$prefix ${stringsRepository.getDateAtTime(timestamp)}"
    }
}
