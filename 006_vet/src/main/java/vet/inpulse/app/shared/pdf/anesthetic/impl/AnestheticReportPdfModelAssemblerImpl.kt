/*
 * Turns one anesthetic record, its drug list and the chosen temperature unit into the versioned
 * page model that the PDF builder renders. The only public entry point is assembleModel. It
 * resolves every label and value into plain strings, picking some up from the strings repository
 * and some from generated Compose resources. It builds the clinic, exam, patient, pre-anesthetic,
 * protocol, chart, post-operative and signer sections in turn and collects them into one
 * AnestheticReportPage.V1. Private helpers format individual values. They share one convention: a
 * missing or non-positive value becomes "-", and toDisplayFieldOrNull later drops it so that no
 * empty field is emitted.
 */
package vet.inpulse.app.shared.pdf.anesthetic.impl

import androidx.compose.ui.graphics.Color

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_report
import zalnenex.app.generated.resources.bolus
import zalnenex.app.generated.resources.continuous_infusion
import zalnenex.app.generated.resources.custom_event
import zalnenex.app.generated.resources.death_text
import zalnenex.app.generated.resources.generated_at
import zalnenex.app.generated.resources.legend
import zalnenex.app.generated.resources.monitor_events_section
import zalnenex.app.generated.resources.not_informed
import zalnenex.app.generated.resources.surgery_end_text
import zalnenex.app.generated.resources.surgery_start_text
import zalnenex.app.generated.resources.temperature_1
import zalnenex.app.generated.resources.temperature_2
import zalnenex.app.generated.resources.time_text

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.datetime.TimeZone

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.shared.pdf.anesthetic.AnestheticReportPdfModelAssembler
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.acquisitionColorsLight
import vet.inpulse.app.theme.primaryLight
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.utils.celsiusToFahrenheit
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo

/**
 * The injected time zone is used for every date and time string and is also handed on to the page.
 * Chart series come from reportDataBuilder, and all other text comes from stringsRepository or
 * compiled resources.
 */
class AnestheticReportPdfModelAssemblerImpl(
    private val stringsRepository: StringsRepository,
    private val timeZone: TimeZone,
    private val reportDataBuilder: AnestheticReportDataBuilder,
) : AnestheticReportPdfModelAssembler {
    /**
     * Suspends because the resource getString calls and getGeneratedAtText are suspending. Each
     * section is an independent local value, and only the chart section depends on a prior call
     * (buildReportChartData). Optional fields become null rather than empty entries, so a record
     * with no surgeon, no auxiliaries and no end time yields an exam info and protocol with those
     * properties null.
     */
    override suspend fun assembleModel(
        fullRecord: FullAnestheticRecord,
        drugs: List<Drug>,
        tempUnit: TemperatureUnit,
    ): AnestheticReportPage {
        // This localized fallback is used only for the owner and patient strings, which are always
        // displayed.
        val notInformed = getString(Res.string.not_informed)

        // CLINIC INFO V2
        val establishment = fullRecord.establishment
        // When the record has no establishment, every field except the theme color is null.
        val establishmentInfo = ReportClinicInfo.V2(
            color = primaryLight.toColorArgb(),
            logoUrl = establishment?.logoUrl,
            name = establishment?.name,
            legalName = establishment?.legalName,
            detail = establishment?.address,
        )

        // EXAM INFO V1
        val examInfo = AnestheticReportPage.ExamInfo.V1(
            identificationLabel = stringsRepository.get(CommonStrings.IDENTIFICATION),
            examRefCode = fullRecord.record.refCode?.toDisplayFieldOrNull(stringsRepository.get(CommonStrings.REFERENCE_CODE)),
            examDate = stringsRepository.getDate(fullRecord.record.recordStart, timeZone)
                .toDisplayFieldOrNull(stringsRepository.get(CommonStrings.DATE)),
            procedure = fullRecord.record.procedureDescription?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.PROCEDURE)
            ),
            surgeon = fullRecord.surgeon?.name?.toDisplayFieldOrNull(stringsRepository.get(CommonStrings.SURGEON)),
            auxiliaries = buildAuxiliariesValue(fullRecord)?.toDisplayFieldOrNull(
                stringsRepository.get(
                    CommonStrings.AUXILIARS
                )
            ),
        )

        // PATIENT INFO V2
        val ownerName =
            fullRecord.patient?.owner?.name ?: fullRecord.patient?.patient?.ownerName ?: notInformed
        // Age is computed against the record start instead of the current time, so it reflects the
        // patient at the time of anesthesia.
        val patient = fullRecord.patient?.toReportString(
            stringsRepository, referenceDateToDisplayAge = fullRecord.record.recordStart,
        ) ?: notInformed
        // Both fields use toDisplayField without filtering, because the fallbacks above guarantee
        // a non-null value that is always printed.
        val patientInfo = ReportPatientInfo.V2(
            patient = patient.toDisplayField(stringsRepository.get(CommonStrings.PATIENT)),
            owner = ownerName.toDisplayField(stringsRepository.get(CommonStrings.OWNER)),
        )

        // PRE ANESTHETIC V1
        val preAnestheticEval = AnestheticReportPage.PreAnestheticEvaluation.V1(
            title = stringsRepository.get(CommonStrings.PRE_EVAL),
            rows = listOf(
                listOf(
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.CLASSIFICATION_ASA),
                        value = stringsRepository.getClassificationASA(fullRecord.record.asaClassification)
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.STATE),
                        value = stringsRepository.getPatientState(fullRecord.record.state)
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.CARDIAC_FREQUENCY),
                        value = formatBpm(fullRecord.record.cardiacFrequency)
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.TEMPERATURE),
                        value = formatTemperature(fullRecord.record.temperature, unit = tempUnit),
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.TPC),
                        value = fullRecord.record.crt.formatAsStringOrDashIfNullOrZero(1, " s")
                    )
                ),
                listOf(
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.FASTING),
                        value = formatHoursInFasting(fullRecord.record.hoursInFasting),
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.HYDRATION),
                        value = stringsRepository.getHydration(fullRecord.record.hydrationLevel)
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.RESPIRATORY_FREQUENCY),
                        value = formatRpm(fullRecord.record.respiratoryFrequency)
                    ),
                    PdfBuilderDisplayField(
                        label = stringsRepository.get(CommonStrings.PAIN),
                        value = stringsRepository.getPain(fullRecord.record.painScale)
                    ),
                    PdfBuilderDisplayField("", "")
                ),
            ),
            drugs = fullRecord.record.preEvalDrugs?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.DRUGS_IN_COURSE)
            ),
            exams = fullRecord.record.preEvalExams?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.EXAMS)
            )
        )

        // TRANS ANESTHETIC PROTOCOL V1
        val protocol = AnestheticReportPage.TransAnestheticProtocol.V1(
            title = stringsRepository.get(CommonStrings.PROTOCOL),
            anesthesiaStart = stringsRepository.getTime(fullRecord.record.recordStart, timeZone)
                .toDisplayFieldOrNull(stringsRepository.get(CommonStrings.ANESTHESIA_START)),
            anesthesiaEnd = fullRecord.record.recordEnd?.let {
                // Runs only when recordEnd is set. For a record still open, anesthesiaEnd stays
                // null and the field is left out.
                stringsRepository.getTime(
                    msSinceEpoch = it,
                    timeZone = timeZone
                )
            }
                ?.toDisplayFieldOrNull(stringsRepository.get(CommonStrings.ANESTHESIA_END)),
            ventilation = stringsRepository.getVentilation(fullRecord.record.ventilation)
                .toDisplayFieldOrNull(stringsRepository.get(CommonStrings.VENTILATION)),
            preOpMpa = fullRecord.record.preanestheticMedication?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.MPA)
            ),
            preOpInduction = fullRecord.record.anestheticInductionMedication?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.INDUCTION)
            ),
            preOpRegionalBlock = fullRecord.record.regionalBlock?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.REGIONAL_BLOCK)
            ),
        )

        // The result is cast to the V1 variant, so if the builder returns any other
        // AnestheticReportChartData subtype, the cast throws ClassCastException and no page is
        // produced.
        val reportChartData = reportDataBuilder.buildReportChartData(
            fullAnestheticRecord = fullRecord,
            drugList = drugs,
            tempUnit = tempUnit,
        ) as AnestheticReportChartData.V1

        // A single black ARGB value is reused for every series and label that has no dedicated
        // acquisition color.
        val blackValue = Color.Black.toColorArgb()

        // Chart-specific captions come from generated resources, while the vital-sign names come
        // from the strings repository, so the two sets are localized by separate mechanisms.
        val labels = AnestheticReportPage.ChartData.Labels.V1(
            xAxisTimeLabel = getString(Res.string.time_text),
            temperature1Label = getString(Res.string.temperature_1),
            temperature2Label = getString(Res.string.temperature_2),
            etco2Label = stringsRepository.get(CommonStrings.ETCO2),
            respRateLabel = stringsRepository.get(CommonStrings.RESPIRATION_RATE),
            monitorEventsSectionLabel = getString(Res.string.monitor_events_section),
            legendSectionLabel = getString(Res.string.legend),
            hrvLegendLabel = stringsRepository.get(CommonStrings.HR),
            nibpSystolicLegendLabel = stringsRepository.get(CommonStrings.P_SYS),
            nibpMeanLegendLabel = stringsRepository.get(CommonStrings.P_MEAN),
            nibpDiastolicLegendLabel = stringsRepository.get(CommonStrings.P_DIA),
            spo2LegendLabel = stringsRepository.get(CommonStrings.SPO2),
            drugLegendLabel = stringsRepository.get(CommonStrings.DRUGS),
            bolusLegendLabel = getString(Res.string.bolus),
            continuousInfusionLegendLabel = getString(Res.string.continuous_infusion),
            surgeryStartLegendLabel = getString(Res.string.surgery_start_text),
            surgeryEndLegendLabel = getString(Res.string.surgery_end_text),
            deathLegendLabel = getString(Res.string.death_text),
            customEventLegendLabel = getString(Res.string.custom_event),
        )

        // The grid color at 40% alpha is used for continuous infusions.
        val colors = AnestheticReportPage.ChartData.Colors.V1(
            hrv = acquisitionColorsLight.hrv.toColorArgb(),
            nibp = acquisitionColorsLight.nibp.toColorArgb(),
            spo2 = acquisitionColorsLight.ppg.toColorArgb(),
            drug = blackValue,
            continuousDrug = acquisitionColorsLight.grid.copy(alpha = 0.4f).toColorArgb(),
            temperature = blackValue,
            etco2 = blackValue,
            gridLine = acquisitionColorsLight.grid.toColorArgb(),
            eventLine = acquisitionColorsLight.gridDiv.toColorArgb(),
            eventLabel = blackValue,
            respRate = blackValue,
        )

        // When the record has no chart data, the first and last times are null and both fall back
        // to 0, giving the chart an empty time range. Series lists and the temperature unit are
        // passed through unchanged from the builder result.
        val chartData = AnestheticReportPage.ChartData.V1(
            firstDataTime = reportChartData.firstDataTime ?: 0,
            lastDataTime = reportChartData.lastDataTime ?: 0,
            nibpResults = reportChartData.nibpResults,
            hrv = reportChartData.hrv,
            spo2 = reportChartData.spo2,
            monitorEvents = reportChartData.monitorEvents,
            drugInfusions = reportChartData.drugInfusions,
            temperatures1 = reportChartData.temperatures1,
            temperatures2 = reportChartData.temperatures2,
            etco2 = reportChartData.etco2,
            respRate = reportChartData.respRate,
            temperatureUnit = reportChartData.temperatureUnit,
            labels = labels,
            colors = colors,
        )


        // POST OPERATIVE
        val postOperative = AnestheticReportPage.PostOperative.V1(
            title = stringsRepository.get(CommonStrings.POST_PROCEDURE),
            comments = buildPostOperativeComments(fullRecord)?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.COMMENTS)
            )
        )

        // A missing responsible person leaves the signature, name and registry all null.
        val responsible = fullRecord.responsible
        // The name goes through toDisplayFieldOrNull, so a blank name is dropped. The registration
        // is only converted with toString, without any blank check.
        val laudistData = ReportLaudistInfo.V2(
            signatureUrl = responsible?.signatureUrl,
            name = responsible?.name?.toDisplayFieldOrNull(
                stringsRepository.get(CommonStrings.RESPONSIBLE)
            ),
            registry = responsible?.professionalRegistration?.toString(),
        )

        // The generation timestamp is taken at this point, after all the other sections have been
        // built.
        return AnestheticReportPage.V1(
            anestheticReportLabel = getString(Res.string.anesthetic_report),
            generatedAt = getGeneratedAtText(),
            clinicInfo = establishmentInfo,
            examInfo = examInfo,
            patientInfo = patientInfo,
            preAnestheticEvaluation = preAnestheticEval,
            protocol = protocol,
            chartData = chartData,
            postOperative = postOperative,
            laudistInfo = laudistData,
            timeZone = timeZone,
        )
    }

    /**
     * Joins up to two auxiliary names with the localized conjunction, for example "Ana" and
     * "Bruno" become "Ana <AND> Bruno". With one name only that name is returned, and with none
     * the result is null, which removes the field.
     */
    private fun buildAuxiliariesValue(fullRecord: FullAnestheticRecord): String? {
        val auxiliary1 = fullRecord.auxiliary1?.name
        val auxiliary2 = fullRecord.auxiliary2?.name
        return when {
            // Names are not blank-checked here, so an empty auxiliary name still produces the
            // joined form with an empty side.
            auxiliary1 != null && auxiliary2 != null -> {
                "$auxiliary1 ${stringsRepository.get(CommonStrings.AND)} $auxiliary2"
            }

            else -> auxiliary1 ?: auxiliary2
        }
    }

    /**
     * Merges the free-text post-anesthetic comments and medication into one value. Blank strings
     * count as absent, so "   " for comments and "dipyrone" for medication give "<DRUGS>:
     * dipyrone".
     */
    private fun buildPostOperativeComments(fullRecord: FullAnestheticRecord): String? {
        val comments = fullRecord.record.postAnestheticComments?.takeIf { it.isNotBlank() }
        val medication = fullRecord.record.postAnestheticMedication?.takeIf { it.isNotBlank() }
        return when {
            // When both are present, the medication goes on its own line after the comments,
            // prefixed with the localized drugs label.
            comments != null && medication != null -> {
                "$comments\n${stringsRepository.get(CommonStrings.DRUGS)}: $medication"
            }

            comments != null -> comments
            medication != null -> "${stringsRepository.get(CommonStrings.DRUGS)}: $medication"
            else -> null
        }
    }

    /**
     * Relies on the shared formatter returning exactly "-" for null or zero. The unit suffix is
     * only added to real readings, so 80 gives "80 bpm" while null or 0 stays "-".
     */
    private fun formatBpm(value: Int?): String {
        val formatted = value.formatAsStringOrDashIfNullOrZero()
        return if (formatted == "-") formatted else "$formatted bpm"
    }

    /**
     * Same rule as formatBpm, with an "rpm" suffix: 16 gives "16 rpm".
     */
    private fun formatRpm(value: Int?): String {
        val formatted = value.formatAsStringOrDashIfNullOrZero()
        return if (formatted == "-") formatted else "$formatted rpm"
    }

    /**
     * Zero and negative hours are treated as not recorded; 8 gives "8 <HOURS>" with the localized
     * hours word.
     */
    private fun formatHoursInFasting(hours: Int?): String {
        return when {
            hours == null -> "-"
            hours <= 0 -> "-"
            else -> "$hours ${stringsRepository.get(CommonStrings.HOURS)}"
        }
    }

    /**
     * The stored temperature is in Celsius. The non-positive check runs on that Celsius value
     * before any conversion, so a Fahrenheit report still shows "-" for 0 °C.
     */
    private fun formatTemperature(value: Float?, unit: TemperatureUnit): String {
        return when {
            value == null -> "-"
            value <= 0f -> "-"
            // Converts and keeps one decimal, for example 38.0 °C becomes 100.4 ºF.
            unit == TemperatureUnit.FAHRENHEIT -> {
                "${value.celsiusToFahrenheit().formatAsStringOrDashIfNullOrZero(1)} \u00baF"
            }
            else -> "${value.formatAsStringOrDashIfNullOrZero(1)} \u00baC"
        }
    }

    /**
     * Trims first, then returns null for blank text or the "-" placeholder, so dashed values
     * produced by the formatters above never become report fields. Non-empty text is stored
     * trimmed.
     */
    private fun String.toDisplayFieldOrNull(label: String): PdfBuilderDisplayField? {
        val normalized = trim()
        if (normalized.isBlank() || normalized == "-") return null
        return PdfBuilderDisplayField(label, normalized)
    }

    /**
     * Unlike toDisplayFieldOrNull, this keeps the string as is, including blanks or "-".
     */
    private fun String.toDisplayField(label: String): PdfBuilderDisplayField {
        return PdfBuilderDisplayField(label, this)
    }

    /**
     * Formats the current system clock in the injected time zone, so two calls at different times
     * produce different text.
     */
    @OptIn(ExperimentalTime::class)
    private suspend fun getGeneratedAtText(): String {
        val generatedAt = getString(Res.string.generated_at)
        val formattedDate = stringsRepository.getDateAtTime(
            msSinceEpoch = Clock.System.now().toEpochMilliseconds(),
            timeZone = timeZone,
        )
        // The output is the localized prefix and the formatted date and time separated by one
        // space.
        return "$generatedAt $formattedDate"
    }

}
