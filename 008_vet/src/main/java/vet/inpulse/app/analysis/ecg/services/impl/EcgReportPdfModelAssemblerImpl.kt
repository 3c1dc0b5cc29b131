/*
 * Builds every ECG report page in two forms: a PDF model for the PDF builder, and an
 * EcgReportViewPage for the report list, returned together in EcgReportPdfModelResult. Each
 * FromDefinition method reads a saved EcgReportChartPage and resolves its samples or R indexes
 * from the record when the page stores none. It then calls the matching assemble method, which
 * callers may also use directly with data they already hold. A failure still carries a view page
 * and a reason, so the list can show the failed page. Private helpers build the titles, footnotes,
 * intervals and patient text that waveform and HRV pages share.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.analysis.ecg.viewModels.hrv.HrvParametersFlow
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.utils.analysis.ecg.ListIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.analysis.ecg.calculateHrv
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.downSampled
import vet.inpulse.app.shared.utils.analysis.ecg.downSampledToAbsolute
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsolutIndex
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.app.theme.primaryLight
import vet.inpulse.core.models.model.DFAResult
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.LorenzPoint
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.utils.getHistogramStepFromBpmList
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.core.models.utils.toHistogramInBpmByStep
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.core.pdfBuilder.shared.utils.toDisplayFieldItems
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.toBpm
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.band_pass
import zalnenex.app.generated.resources.band_stop
import zalnenex.app.generated.resources.empty_patient
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.generated_at
import zalnenex.app.generated.resources.heart_rate
import zalnenex.app.generated.resources.heart_rate_maximum
import zalnenex.app.generated.resources.heart_rate_mean
import zalnenex.app.generated.resources.heart_rate_minimum
import zalnenex.app.generated.resources.high_pass
import zalnenex.app.generated.resources.histogram_text
import zalnenex.app.generated.resources.hrv_analysis
import zalnenex.app.generated.resources.hrv_graph
import zalnenex.app.generated.resources.interval
import zalnenex.app.generated.resources.lorenz
import zalnenex.app.generated.resources.low_pass
import zalnenex.app.generated.resources.methods_in_domain_time
import zalnenex.app.generated.resources.nonlinear_methods
import zalnenex.app.generated.resources.notch
import zalnenex.app.generated.resources.parameters_text
import zalnenex.app.generated.resources.parasympathetic_text
import zalnenex.app.generated.resources.sympathetic_text
import zalnenex.app.generated.resources.sympathetic_vs_parasympathetic
import zalnenex.app.generated.resources.time_text
import zalnenex.app.generated.resources.width_text

/**
 * Turns the analysis data into the PDF data models of the ECG report (cover, Mini-Holter,
 * parallel and HRV pages) together with the view page that stands for each of them in the report
 * list. Labels come from [stringsRepository] and the app strings; species and breed names are
 * looked up in [staticData]. Colours always come from the light ECG palette, so printed pages keep
 * a white background whatever theme the app is using.
 */
class EcgReportPdfModelAssemblerImpl(
    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector,
) : EcgReportPdfModelAssembler {

    /**
     * Always returns Success. Data missing from the record only leaves fields out, because every
     * optional value goes through toDisplayField or into a nullable field.
     */
    override suspend fun assembleCoverPage(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String?,
        reportConclusion: String?,
        reportParameters: List<EcgReportParameter>?,
    ): EcgReportPdfModelResult<EcgCoverPage, EcgReportViewPage.CoverPage> {
        // The cover page is identified by the report itself, so a rebuilt cover replaces the old one.
        val viewPage = EcgReportViewPage.CoverPage(reportId)

        // The clinic colour is the light primary colour whatever theme the app uses.
        val clinicInfo = EcgCoverPage.ClinicInfo.V1(
            color = primaryLight.toColorArgb(),
            logoUrl = recordInfos.establishmentLogoUrl,
            name = recordInfos.establishmentName,
            legalName = recordInfos.establishmentLegalName,
            address = recordInfos.establishmentAddress,
        )

        // The record date is formatted by the strings repository as date and time, and the other
        // fields are the record's names and code.
        val examInfo = EcgCoverPage.ExamInfo.V1(
            identificationLabel = stringsRepository[CommonStrings.IDENTIFICATION],
            requester = recordInfos.reportRequesterName.toDisplayField(CommonStrings.REQUESTER),
            examResponsible = recordInfos.recordResponsibleName.toDisplayField(CommonStrings.RESPONSIBLE),
            examRefCode = recordInfos.refCode.toDisplayField(CommonStrings.REFERENCE_CODE),
            reportDate = stringsRepository.getDateAtTime(recordInfos.recordDate).toDisplayField(CommonStrings.DATE),
        )

        // The age is the one the patient had on the day of the record, not today.
        val patientInfo = EcgCoverPage.PatientInfo.V1(
            patientLabel = stringsRepository[CommonStrings.PATIENT],
            name = recordInfos.patientName.toDisplayField(CommonStrings.NAME),
            owner = recordInfos.patientOwnerName.toDisplayField(CommonStrings.OWNER),
            age = recordInfos.patientBirthDate
                ?.let { stringsRepository.getAge(it, recordInfos.recordDate) }
                .toDisplayField(CommonStrings.AGE),
            weight = recordInfos.patientWeight
                ?.let { stringsRepository.getWeight(it) }
                .toDisplayField(CommonStrings.WEIGHT),
            sex = recordInfos.patientSex
                ?.let { stringsRepository.getGender(it) }
                .toDisplayField(CommonStrings.GENDER),
            species = recordInfos.getPatientSpeciesOrNull(stringsRepository, staticData)
                ?.name
                .toDisplayField(CommonStrings.SPECIES),
            breed = recordInfos.getPatientBreedOrNull(stringsRepository, staticData)
                ?.name
                .toDisplayField(CommonStrings.BREED),
        )

        // A null parameter list gives an empty section. Parameter titles use the full name, while
        // the T polarity and symmetry values use the default getTitle().
        val observationsInfo = EcgCoverPage.ObservationsInfo.V1(
            observationsLabel = stringsRepository[CommonStrings.OBSERVED_PARAMETERS],
            parameters = reportParameters.orEmpty().toDisplayFieldItems(
                buildTitle = { it.getTitle(abbreviated = false).text },
                buildTPolarityValue = { it.getTitle().text },
                buildTSymmetryValue = { it.getTitle().text },
            ),
        )

        // Without a cardiologist the signature block stays empty.
        val laudistInfo = EcgCoverPage.LaudistInfo.V1(
            signatureUrl = cardiologist?.signatureUrl,
            name = cardiologist?.name,
            registry = cardiologist?.professionalRegistration?.toString(),
        )

        // generatedAt is read from the system clock at this point.
        val coverPage = EcgCoverPage.V1(
            ecgReportLabel = stringsRepository[CommonStrings.ECG_REPORT],
            clinicInfo = clinicInfo,
            examInfo = examInfo,
            patientInfo = patientInfo,
            observationsInfo = observationsInfo,
            laudistInfo = laudistInfo,
            comments = reportComments.toDisplayField(CommonStrings.COMMENTS),
            conclusion = reportConclusion.toDisplayField(CommonStrings.CONCLUSIONS),
            telemedicineCenterLogoUrl = recordInfos.telemedicineCenterLogoUrl,
            generatedAt = getGeneratedAtText(),
        )

        // The view page only holds the report id, so it is the same for every build of this
        // report.
        return EcgReportPdfModelResult.Success(coverPage, viewPage)
    }

    /**
     * Resolves a saved Mini-Holter page into samples and hands them to assembleMiniholter. On
     * failure the view page holds placeholders (range 0..1, an empty interval and zero lines),
     * because there are no samples to measure.
     */
    override suspend fun assembleMiniholterFromDefinition(
        ecgReportChartPage: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
    ): EcgReportPdfModelResult<WaveformChartPage.Miniholter, EcgReportViewPage.Waveform> {
        // A stored landscape flag of true gives LANDSCAPE, false gives PORTRAIT.
        val orientation = ecgReportChartPage.landscape.toPageOrientation()
        // Speed and gain are parsed from the text stored on the page.
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)
        val leadName = ecgReportChartPage.leadData.leadName

        // Start of the page on the concatenated, down-sampled waveforms; every slice and separator
        // below uses this scale.
        val initialDownSampledAbsoluteIndex = ecgReportChartPage.initialDownSampledAbsoluteIndex(waveformsInfos)
        // The number of samples one lane holds at this speed, chart sampling frequency and
        // orientation; the page asks for six lanes.
        val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
            speed = ecgReportChartPage.speed,
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            pageOrientation = orientation,
        )
        // Stored lead data wins. Otherwise six lanes of the lead are sliced from the down-sampled
        // waveforms; an unparseable lead name or a lead missing from the record leaves no data.
        val leadData = ecgReportChartPage.leadData.data?.takeIf { it.isNotEmpty() }
            ?: waveforms.sliceLead(
                leadName = leadName,
                initialDownSampledAbsoluteIndex = initialDownSampledAbsoluteIndex,
                samplesCount = laneSamplesSize * 6,
                waveformsInfos = waveformsInfos,
            )
            ?: return EcgReportPdfModelResult.Failure(
                viewPage = EcgReportViewPage.Waveform.MiniHolter(
                    id = ecgReportChartPage.id,
                    leadName = leadName,
                    downSampledAbsoluteIndexes = 0..1,
                    gain = gain,
                    speed = speed,
                    orientation = orientation,
                    interval = "",
                    chartLines = 0,
                ),
                reason = EcgReportPdfModelResult.Failure.Reason.NoLeadData,
            )

        // The range covers exactly the samples held, so it follows the data and not the six lanes
        // asked for. A start of 1000 with 2900 samples gives 1000 until 3900.
        val downSampledAbsoluteIndexes = initialDownSampledAbsoluteIndex until (initialDownSampledAbsoluteIndex + leadData.size)
        // Lanes are rounded, not truncated: 2900 samples over lanes of 500 give 6 lines.
        val chartLines = (leadData.size.toFloat() / laneSamplesSize).roundToInt().coerceAtLeast(1)

        // Separator indexes are handed over relative to the page start.
        return assembleMiniholter(
            leadName = leadName,
            leadData = leadData,
            speed = speed,
            gain = gain,
            filters = filters,
            waveformSeparatorIndexes = waveformsInfos.separatorIndexesIn(downSampledAbsoluteIndexes),
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            recordInfos = recordInfos,
            chartLines = chartLines,
            orientation = orientation,
            pageId = ecgReportChartPage.id,
        )
    }

    /**
     * Builds the Mini-Holter chart and its view page from samples already resolved. The view page
     * is built first, so even a Failure carries the real range, interval and line count.
     */
    override suspend fun assembleMiniholter(
        leadName: String,
        leadData: List<Float>,
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?,
        waveformSeparatorIndexes: List<Int>,
        samplingFrequency: Float,
        downSampledAbsoluteIndexes: IntRange,
        recordInfos: EcgAnalysisRecordInfos,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ): EcgReportPdfModelResult<WaveformChartPage.Miniholter, EcgReportViewPage.Waveform> {
        // The interval is told on the chart time scale using the sampling frequency passed in.
        val viewPage = EcgReportViewPage.Waveform.MiniHolter(
            id = pageId,
            leadName = leadName,
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            gain = gain,
            speed = speed,
            orientation = orientation,
            interval = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency),
            chartLines = chartLines,
        )
        // Only a direct caller can reach this with no samples, because the definition path fails
        // before calling.
        if (leadData.isEmpty()) {
            return EcgReportPdfModelResult.Failure(viewPage, EcgReportPdfModelResult.Failure.Reason.NoLeadData)
        }

        // Colours are passed as ARGB ints of the light palette, and the result is cast to the
        // Miniholter page type this method returns.
        val chart = leadData.toMiniholterWaveformChart(
            title = getWaveformTitle(recordInfos),
            footnote = getWaveformFootnote(speed, gain, filters),
            leadName = leadName,
            speed = speed.speedValue.toFloat(),
            gain = gain.gainValue.toFloat(),
            samplingFrequency = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            chartLines = chartLines,
            pageOrientation = orientation,
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb().argb,
            minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb().argb,
            signalColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb().argb,
            waveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb().argb,
        ) as WaveformChartPage.Miniholter

        // Success pairs the chart with the view page built above.
        return EcgReportPdfModelResult.Success(chart, viewPage)
    }

    /**
     * Resolves a saved parallel page. Unlike the Mini-Holter, each lead gets a single lane, and a
     * lead with no data is dropped instead of failing the whole page.
     */
    override suspend fun assembleParallelFromDefinition(
        ecgReportChartPage: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
    ): EcgReportPdfModelResult<WaveformChartPage.Parallel, EcgReportViewPage.Waveform> {
        // The same orientation, speed and gain parsing as the Mini-Holter path.
        val orientation = ecgReportChartPage.landscape.toPageOrientation()
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)

        // One start serves every lead, so all leads cover the same time span.
        val initialDownSampledAbsoluteIndex = ecgReportChartPage.initialDownSampledAbsoluteIndex(waveformsInfos)
        val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
            speed = ecgReportChartPage.speed,
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            pageOrientation = orientation,
        )
        // Leads without stored data take one lane from the down-sampled waveforms; leads that still
        // have no data are left out of the page.
        val leadsData = ecgReportChartPage.leadData.mapNotNull { lead ->
            val data = lead.data?.takeIf { it.isNotEmpty() }
                ?: waveforms.sliceLead(
                    leadName = lead.leadName,
                    initialDownSampledAbsoluteIndex = initialDownSampledAbsoluteIndex,
                    samplesCount = laneSamplesSize,
                    waveformsInfos = waveformsInfos,
                )
            // A lead with neither stored nor sliced data becomes null and mapNotNull drops it, so
            // leadsData may be shorter than the page's lead list.
            data?.let { lead.leadName to it }
        }

        // Fails only when no lead at all has data. The failed view page still lists every
        // requested lead name, with the same placeholders as the Mini-Holter failure.
        if (leadsData.isEmpty()) {
            return EcgReportPdfModelResult.Failure(
                viewPage = EcgReportViewPage.Waveform.Parallel(
                    id = ecgReportChartPage.id,
                    leadsNames = ecgReportChartPage.leadData.map { it.leadName },
                    downSampledAbsoluteIndexes = 0..1,
                    gain = gain,
                    speed = speed,
                    orientation = orientation,
                    interval = "",
                ),
                reason = EcgReportPdfModelResult.Failure.Reason.NoLeadData,
            )
        }

        // The page range follows the first kept lead.
        val downSampledAbsoluteIndexes =
            initialDownSampledAbsoluteIndex until (initialDownSampledAbsoluteIndex + leadsData.first().second.size)

        // Separators are derived from the first kept lead's range and apply to every lead.
        return assembleParallel(
            leadsData = leadsData,
            speed = speed,
            gain = gain,
            filters = filters,
            waveformSeparatorIndexes = waveformsInfos.separatorIndexesIn(downSampledAbsoluteIndexes),
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            recordInfos = recordInfos,
            orientation = orientation,
            pageId = ecgReportChartPage.id,
        )
    }

    /**
     * Builds the parallel chart of several leads over one time range. The range, interval and
     * separators passed in apply to every lead, whatever that lead's own length.
     */
    override suspend fun assembleParallel(
        leadsData: List<Pair<String, List<Float>>>,
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?,
        waveformSeparatorIndexes: List<Int>,
        samplingFrequency: Float,
        downSampledAbsoluteIndexes: IntRange,
        recordInfos: EcgAnalysisRecordInfos,
        orientation: PageOrientation,
        pageId: Uuid,
    ): EcgReportPdfModelResult<WaveformChartPage.Parallel, EcgReportViewPage.Waveform> {
        // Names and signals keep the order of leadsData, so index i in both is the same lead.
        val leadsNames = leadsData.map { it.first }
        // The view page lists only the leads actually drawn.
        val viewPage = EcgReportViewPage.Waveform.Parallel(
            id = pageId,
            leadsNames = leadsNames,
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            gain = gain,
            speed = speed,
            orientation = orientation,
            interval = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency),
        )
        // Only a direct caller can reach this with an empty list.
        if (leadsData.isEmpty()) {
            return EcgReportPdfModelResult.Failure(viewPage, EcgReportPdfModelResult.Failure.Reason.NoLeadData)
        }

        // Signals are taken in leadsData order, so they line up with leadsNames.
        val chart = leadsData.map { it.second }.toParallelWaveformChart(
            title = getWaveformTitle(recordInfos),
            footnote = getWaveformFootnote(speed, gain, filters),
            leadNames = leadsNames,
            speed = speed.speedValue.toFloat(),
            gain = gain.gainValue.toFloat(),
            samplingFrequency = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            pageOrientation = orientation,
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb().argb,
            minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb().argb,
            signalColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb().argb,
            waveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb().argb,
        ) as WaveformChartPage.Parallel

        // Success pairs the chart with the view page built above.
        return EcgReportPdfModelResult.Success(chart, viewPage)
    }

    /**
     * Resolves a saved HRV page. It takes the R indexes of the first rhythm element, keeps the
     * beats inside the page selection, picks a histogram step and passes everything to
     * assembleHrv. The minimum, mean and maximum heart rates come from the stored element and are
     * not recomputed from the beats kept.
     */
    override suspend fun assembleHrvFromDefinition(
        rhythmRootAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        ecgReportChartPage: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
    ): EcgReportPdfModelResult<HrvPage, EcgReportViewPage.Hrv> {
        // The selection is in original absolute sample indexes, not down-sampled ones.
        val selection = ecgReportChartPage.selectionRange
        // Only the first element of the rhythm analysis is drawn, in either version.
        val elements = when (rhythmRootAnalysis) {
            is EcgRhythmAnalysis.V1 -> rhythmRootAnalysis.list
            is EcgRhythmAnalysis.V2 -> rhythmRootAnalysis.list
        }
        // Both element versions hold the same four values. They are copied into RhythmValues so
        // the rest of the method does not branch on version.
        val rhythm = when (val element = elements.firstOrNull()) {
            is EcgRhythmAnalysis.Element.V1 -> RhythmValues(
                element.rIndexes, element.minFrequency, element.meanFrequency, element.maxFrequency
            )
            is EcgRhythmAnalysis.Element.V2 -> RhythmValues(
                element.rIndexes, element.minFrequency, element.meanFrequency, element.maxFrequency
            )
            // An empty element list gives no rhythm, which leads to the failure below.
            null -> null
        }
        // The failed view page keeps the selection and the stored step (or 0) on a landscape page,
        // with zero heart rates.
        if (rhythm == null) {
            return EcgReportPdfModelResult.Failure(
                viewPage = EcgReportViewPage.Hrv(
                    id = ecgReportChartPage.id,
                    absoluteIndexes = selection,
                    histogramStep = ecgReportChartPage.histogramStep ?: 0,
                    orientation = PageOrientation.LANDSCAPE,
                    interval = "",
                    minimumHeartRate = 0,
                    meanHeartRate = 0,
                    maximumHeartRate = 0,
                ),
                reason = EcgReportPdfModelResult.Failure.Reason.MissingRhythmAnalysis,
            )
        }

        // R indexes of waveform i are relative to its start; beats outside the page selection are
        // dropped, per waveform.
        val hrvData = rhythm.rIndexes.mapIndexed { index, rIndexes ->
            val waveformAbsoluteFirstIndex = waveformsInfos.absoluteStartIndexes[index]
            // Each waveform uses its own sampling frequency. rIndexes must not hold more lists
            // than waveformsInfos has entries, or these lookups by index throw.
            rIndexes.calculateHrv(waveformsInfos.samplingFrequencies[index])
                .filter { point ->
                    convertRelativeIndexToAbsoluteIndex(waveformAbsoluteFirstIndex, point.rIndex) in selection
                }
        }
        // A stored step wins; otherwise it is derived from the heart rates in 40 groups, the default
        // of the HRV screen.
        val histogramStep = ecgReportChartPage.histogramStep
            ?: hrvData.toRRList().flatten()
                .map { it.toBpm().toInt() }
                .getHistogramStepFromBpmList(groupsAmount = 40)

        // toInt truncates the stored frequencies, so 72.9 becomes 72.
        return assembleHrv(
            hrvData = hrvData,
            histogramStep = histogramStep,
            minimumHeartRate = rhythm.minFrequency.toInt(),
            meanHeartRate = rhythm.meanFrequency.toInt(),
            maximumHeartRate = rhythm.maxFrequency.toInt(),
            absoluteIndexes = selection,
            waveformsInfos = waveformsInfos,
            recordInfos = recordInfos,
            pageId = ecgReportChartPage.id,
        )
    }

    /**
     * Builds the HRV page (parameter block, sympathetic bar, Lorenz, histogram and heart-rate
     * charts) from beats grouped by waveform, and always returns Success. With no beats, the
     * parameter fields are null and the heart-rate axis falls back to its defaults.
     */
    override suspend fun assembleHrv(
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        absoluteIndexes: IntRange,
        waveformsInfos: AnalysisWaveformsInfos,
        recordInfos: EcgAnalysisRecordInfos,
        pageId: Uuid,
    ): EcgReportPdfModelResult<HrvPage, EcgReportViewPage.Hrv> {
        // The title and interval are told on the chart time scale, so they use down-sampled
        // indexes; the view page keeps the original absolute ones.
        val downSampledAbsoluteIndexes = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
            absoluteIndexes,
            waveformsInfos,
        )
        // For example, a selection that maps to down-sampled 2500..4999 at a chart frequency of
        // 250 Hz spans from 10 s to just under 20 s.
        val interval = downSampledAbsoluteIndexes.toIntervalString(waveformsInfos.chartSamplingFrequency)
        // HRV pages are always landscape.
        val viewPage = EcgReportViewPage.Hrv(
            id = pageId,
            absoluteIndexes = absoluteIndexes,
            histogramStep = histogramStep,
            orientation = PageOrientation.LANDSCAPE,
            interval = interval,
            minimumHeartRate = minimumHeartRate,
            meanHeartRate = meanHeartRate,
            maximumHeartRate = maximumHeartRate,
        )

        // RR intervals stay grouped per waveform for the parameter calculation; the charts below
        // use the flattened list.
        val rrList = hrvData.toRRList()
        // Flattened in waveform order, so the last interval of one waveform is followed directly
        // by the first interval of the next.
        val rrIntervals = rrList.flatten()
        // Null with fewer than three RR intervals: the parameter fields are then left empty.
        val parameters = HrvParametersFlow(flowOf(rrList)).first()

        // When parameters is null, every field below is null. Otherwise each value is formatted
        // with precision 2 and its unit suffix, under a fixed English label.
        val parametersModel = HrvPage.Parameters.V1(
            parametersLabel = getString(Res.string.parameters_text),
            temporal = HrvPage.Parameters.Temporal.V1(
                temporalLabel = getString(Res.string.methods_in_domain_time),
                sdnn = parameters?.sdnnInMs?.toParameterField("SDNN", " ms"),
                mean = parameters?.meanInMs?.toParameterField("Mean RR", " ms"),
                rmssd = parameters?.rmssdInMs?.toParameterField("RMSSD", " ms"),
            ),
            nonLinear = HrvPage.Parameters.NonLinear.V1(
                nonLinearLabel = getString(Res.string.nonlinear_methods),
                apEn = parameters?.apEn?.toParameterField("ApEn"),
                cvi = parameters?.cvi?.toParameterField("CVI"),
                csi = parameters?.csi?.toParameterField("CSI"),
                alpha1Dfa = parameters?.alpha1Dfa?.toParameterField("DFA α1"),
                alpha2Dfa = parameters?.alpha2Dfa?.toParameterField("DFA α2"),
            ),
        )

        // A null or NaN percentage is sent as 0.
        val sympatheticChart = HrvPage.SympatheticChart.V1(
            sympatheticVsParasympatheticLabel = getString(Res.string.sympathetic_vs_parasympathetic),
            sympatheticLabel = getString(Res.string.sympathetic_text),
            parasympatheticLabel = getString(Res.string.parasympathetic_text),
            sympatheticPercentage = parameters?.sympatheticPercentage?.takeUnless { it.isNaN() } ?: 0f,
            sympatheticColor = ecgAnalysisColorsLight.sympathetic.toColorArgb(),
            sympatheticTextColor = ecgAnalysisColorsLight.sympatheticText.toColorArgb(),
            parasympatheticColor = ecgAnalysisColorsLight.parasympathetic.toColorArgb(),
            parasympatheticTextColor = ecgAnalysisColorsLight.parasympatheticText.toColorArgb(),
        )

        // Each point pairs an interval with the one before it, so n intervals give n - 1 points.
        val lorenzChart = HrvPage.LorenzChart.V2(
            lorenzLabel = getString(Res.string.lorenz),
            rrNLabel = "RR n (ms)",
            rrNPlus1Label = "RR n+1 (ms)",
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            pointColor = ecgAnalysisColorsLight.lorenzPoint.toColorArgb(),
            data = (1 until rrIntervals.size).map {
                // Intervals of 800, 820 and 790 ms give the points (800, 820) and (820, 790).
                // Because the list is flattened, pairs also cross waveform boundaries.
                LorenzPoint(previousRR = rrIntervals[it - 1], currentRR = rrIntervals[it])
            },
        )

        // A step of zero (every beat at the same rate) would make no buckets, so it counts as one.
        val histogramChart = HrvPage.HistogramChart.V2(
            histogramLabel = getString(Res.string.histogram_text),
            bpmLabel = "bpm",
            step = histogramStep,
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),
            barColor = ecgAnalysisColorsLight.histogramBar.toColorArgb(),
            data = rrIntervals.toHistogramInBpmByStep(step = histogramStep.coerceAtLeast(1)),
        )

        // The heart-rate axis spans the beats on the page with a fifth of their range as padding,
        // or 40..140 bpm when the page has no beat.
        val bpmValues = rrIntervals.map { it.toBpm() }
        // minOrNull and maxOrNull are null only when the page has no beat, which gives the 40..140
        // default.
        val minBpm = bpmValues.minOrNull() ?: 40f
        val maxBpm = bpmValues.maxOrNull() ?: 140f
        // Equal minimum and maximum (one rate, or a single beat) would make the range zero, so ten
        // percent of the maximum stands in. A lone 80 bpm gives a range of 8, padding of 1.6 and
        // an axis of 78..82.
        val bpmRange = (maxBpm - minBpm).takeIf { it != 0f } ?: (maxBpm * 0.1f)
        // The padding is at least 1 bpm. For 60..90 bpm, the range is 30, the padding 6 and the
        // axis 54..96; with no beats, the range is 100, the padding 20 and the axis 20..160.
        val bpmPadding = (bpmRange * 0.2f).coerceAtLeast(1f)
        // The minimum, mean and maximum labels show the values passed in, not values computed from
        // bpmValues.
        val hrvChart = HrvPage.HrvChart.V2(
            hrvLabel = getString(Res.string.hrv_graph),
            heartRateLabel = "${getString(Res.string.heart_rate)} (bpm)",
            timeLabel = "${getString(Res.string.time_text)} (s)",
            minHeartRate = DisplayField(getString(Res.string.heart_rate_minimum), minimumHeartRate.toString()),
            meanHeartRate = DisplayField(getString(Res.string.heart_rate_mean), meanHeartRate.toString()),
            maxHeartRate = DisplayField(getString(Res.string.heart_rate_maximum), maximumHeartRate.toString()),
            initialHeartRate = floor(minBpm - bpmPadding),
            endHeartRate = ceil(maxBpm + bpmPadding),
            minHeartRateColor = ecgAnalysisColorsLight.minimumHeartRate.toColorArgb(),
            meanHeartRateColor = ecgAnalysisColorsLight.meanHeartRate.toColorArgb(),
            maxHeartRateColor = ecgAnalysisColorsLight.maximumHeartRate.toColorArgb(),
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),
            lineColor = ecgAnalysisColorsLight.hrvLine.toColorArgb(),
            // Points stay relative to their waveform, which carries its own start and frequency.
            data = hrvData.mapIndexed { index, points ->
                HrvPage.HrvChart.HrvWaveform.V1(
                    data = points,
                    samplingFrequency = waveformsInfos.samplingFrequencies[index],
                    absoluteFirstIndex = waveformsInfos.absoluteStartIndexes[index],
                )
            },
        )

        // The HRV page has no footnote; its interval is part of the title instead.
        val hrvPage = HrvPage.V2(
            title = getHrvTitle(recordInfos, interval),
            footnote = "",
            parameters = parametersModel,
            sympatheticChart = sympatheticChart,
            lorenzChart = lorenzChart,
            histogramChart = histogramChart,
            hrvChart = hrvChart,
        )

        // Success pairs the page with the view page built above.
        return EcgReportPdfModelResult.Success(hrvPage, viewPage)
    }

    // First R indexes and heart rates of a saved rhythm analysis element, in either version
    private class RhythmValues(
        val rIndexes: List<List<Int>>,
        val minFrequency: Float,
        val meanFrequency: Float,
        val maxFrequency: Float,
    )

    /**
     * The page stores its start as a waveform index plus an offset inside it; the result is that
     * start on the concatenated down-sampled waveforms.
     */
    private fun EcgReportChartPage.Waveform.initialDownSampledAbsoluteIndex(waveformsInfos: AnalysisWaveformsInfos): Int {
        /**
         * First resolved on the original sampling scale using each waveform's absolute start
         * index.
         */
        val initialAbsoluteIndex = ListIndexAndRelativeIndex(
            listIndex = waveformIndex,
            relativeIndex = initialRelativeIndex,
        ).toAbsolutIndex(waveformsInfos.absoluteStartIndexes)
        /**
         * Then moved to the down-sampled scale that the slices and separators use.
         */
        return convertOriginalAbsoluteIndexToDownSampledIndex(initialAbsoluteIndex, waveformsInfos)
    }

    /**
     * Up to [samplesCount] samples of one lead from the down-sampled record, starting at
     * [initialDownSampledAbsoluteIndex]; a page near the end of the record gets fewer. Null when the
     * lead name can't be parsed, the lead is not in the record or the start lies past its end.
     */
    private fun List<AnalysisWaveform>.sliceLead(
        leadName: String,
        initialDownSampledAbsoluteIndex: Int,
        samplesCount: Int,
        waveformsInfos: AnalysisWaveformsInfos,
    ): List<Float>? {
        // A lead name that does not parse gives null, which callers treat as no data.
        val lead = EcgLead.parseOrNull(leadName) ?: return null
        // The whole record is down-sampled and joined again on every call, so a parallel page
        // without stored data repeats this once per lead. A lead absent from the joined data gives
        // null.
        val leadData = downSampled(waveformsInfos).downSampledToAbsolute(waveformsInfos).data[lead] ?: return null
        // A start at or past the end gives null rather than an empty list.
        if (initialDownSampledAbsoluteIndex >= leadData.size) return null
        // With 10000 samples, a start of 9000 and 3000 samples asked for, the end is clamped to
        // 10000, which leaves 1000 samples.
        val lastIndex = (initialDownSampledAbsoluteIndex + samplesCount).coerceAtMost(leadData.size)
        return leadData.asList().subList(initialDownSampledAbsoluteIndex, lastIndex)
    }

    /**
     * Waveform starts inside the page, shifted to page-relative positions: a start at 1200 on a page
     * beginning at 500 becomes 700.
     */
    private fun AnalysisWaveformsInfos.separatorIndexesIn(downSampledAbsoluteIndexes: IntRange): List<Int> =
        downSampledStartIndexes
            .filter { it in downSampledAbsoluteIndexes }
            .map { it - downSampledAbsoluteIndexes.first }

    /**
     * true gives LANDSCAPE, false gives PORTRAIT.
     */
    private fun Boolean.toPageOrientation(): PageOrientation =
        if (this) PageOrientation.LANDSCAPE else PageOrientation.PORTRAIT

    /**
     * Both ends are converted, so the end of the interval is inclusive: "00:10 - 00:20".
     */
    private fun IntRange.toIntervalString(samplingFrequency: Float, separator: String = " - "): String =
        "${first.sampleIndexToDuration(samplingFrequency).toHoursMinutesSecondsString()}$separator${
            last.sampleIndexToDuration(samplingFrequency).toHoursMinutesSecondsString()
        }"

    /**
     * Waveform pages use only the patient and date line as their title.
     */
    private suspend fun getWaveformTitle(recordInfos: EcgAnalysisRecordInfos): String = getExamInfo(recordInfos)

    /**
     * "<speed>; <gain>", followed by "; <filters>" when a filter pipeline is set.
     */
    private suspend fun getWaveformFootnote(speed: EcgSpeed, gain: EcgGain, filters: FilterPipeline?): String =
        "${speed.fullDisplayText}; ${gain.fullDisplayText}${filters?.let { "; ${it.resume()}" } ?: ""}"

    // "<HRV analysis> - <exam info> - <interval>: [<interval>]"
    private suspend fun getHrvTitle(recordInfos: EcgAnalysisRecordInfos, interval: String): String = buildString {
        // The result has the form "<HRV analysis> - <exam info> - <interval>: [<interval>]".
        append(getString(Res.string.hrv_analysis))
        append(" - ")
        append(getExamInfo(recordInfos))
        append(" - ")
        append(getString(Res.string.interval))
        append(": [$interval]")
    }

    // "<patient info> - <record date>"
    private suspend fun getExamInfo(recordInfos: EcgAnalysisRecordInfos): String = buildString {
        // Species and breed are looked up again on every call, through the same helpers as the
        // cover page.
        append(
            getPatientInfo(
                name = recordInfos.patientName,
                gender = recordInfos.patientSex,
                species = recordInfos.getPatientSpeciesOrNull(stringsRepository, staticData)?.name,
                breed = recordInfos.getPatientBreedOrNull(stringsRepository, staticData)?.name,
            )
        )
        append(" - ")
        // This is the record date, not the time of generation.
        append(stringsRepository.getDateAtTime(recordInfos.recordDate))
    }

    /**
     * "<name>, <M|F>, <species>, <breed>", each part only when known; without a name only the
     * empty-patient text is given.
     */
    private suspend fun getPatientInfo(name: String?, gender: Gender?, species: String?, breed: String?): String =
        buildString {
            // Without a name, gender, species and breed are left out as well.
            if (name == null) {
                append(getString(Res.string.empty_patient))
                return@buildString
            }
            append(name)
            append(", ")
            // Only MALE and FEMALE add a letter; any other or null gender adds nothing.
            when (gender) {
                Gender.MALE -> append("M")
                Gender.FEMALE -> append("F")
                else -> {}
            }
            // Species and breed are each preceded by ", " only when present.
            if (species != null) {
                append(", ")
                append(species)
            }
            if (breed != null) {
                append(", ")
                append(breed)
            }
        }

    /**
     * The filters of the pipeline as report text, e.g. "Filters: Low pass 40 Hz; Notch 60 Hz - Width
     * 2 Hz;".
     */
    private suspend fun FilterPipeline.resume(): String {
        // Captured because inside buildString, this refers to the StringBuilder and not the
        // pipeline.
        val pipeline = this
        return buildString {
            append(getString(Res.string.filters_text))
            append(":")
            // Only a V1 pipeline adds filters; for any other type only the "Filters:" label and
            // colon are written.
            when (pipeline) {
                is FilterPipeline.V1 -> for (filter in pipeline.filters) {
                    // A generic filter adds no text but still leaves " ;" behind.
                    append(" ")
                    // Each filter is written as a space, its text, then ";".
                    when (filter) {
                        is FilterDefinition.Butter -> when (filter.responseType) {
                            // Low-pass cutoffs are printed with precision 0; high-pass, band-pass
                            // and band-stop cutoffs use precision 2.
                            FilterResponseType.LOW_PASS -> {
                                append(getString(Res.string.low_pass))
                                appendFrequency(filter.cutoffFrequency, 0)
                            }

                            FilterResponseType.HIGH_PASS -> {
                                append(getString(Res.string.high_pass))
                                appendFrequency(filter.cutoffFrequency, 2)
                            }

                            FilterResponseType.BAND_PASS -> {
                                append(getString(Res.string.band_pass))
                                appendFrequency(filter.cutoffFrequency, 2)
                            }

                            FilterResponseType.BAND_STOP -> {
                                append(getString(Res.string.band_stop))
                                appendFrequency(filter.cutoffFrequency, 2)
                            }
                        }

                        is FilterDefinition.Generic -> {}
                        is FilterDefinition.Notch -> {
                            // Both the notch frequency and the width are printed with precision 0,
                            // separated by " - ".
                            append(getString(Res.string.notch))
                            appendFrequency(filter.notchFrequency, 0)
                            append(" - ")
                            append(getString(Res.string.width_text))
                            appendFrequency(filter.width, 0)
                        }
                    }
                    // The semicolon closes every filter, including the last one.
                    append(";")
                }
            }
        }
    }

    /**
     * Writes a leading space, the formatted number and then " Hz".
     */
    private fun StringBuilder.appendFrequency(frequency: Float, precision: Int) {
        append(" ${frequency.formatAsStringOrDashIfNull(precision)} Hz")
    }

    /**
     * A missing or blank value gives no field, so the page leaves the row out.
     */
    private fun String?.toDisplayField(label: CommonStrings): PdfBuilderDisplayField? =
        this?.takeIf { it.isNotBlank() }?.let { PdfBuilderDisplayField(label = stringsRepository[label], value = it) }

    /**
     * Formats with precision 2 and the optional unit suffix under a fixed English label.
     */
    private fun Float.toParameterField(label: String, suffix: String = ""): DisplayField =
        DisplayField(label = label, value = formatAsStringOrDashIfNull(precision = 2, suffix = suffix))

    // A DFA with too few intervals for its scale shows a dash.
    private fun DFAResult.toParameterField(label: String): DisplayField = when (this) {
        is DFAResult.Success -> value.toParameterField(label)
        is DFAResult.Error -> DisplayField(label = label, value = "-")
    }

    /**
     * Taken at assembly time, so two builds of the same report differ in this line.
     */
    private suspend fun getGeneratedAtText(): String =
        "${getString(Res.string.generated_at)} ${stringsRepository.getDateAtTime(Clock.System.now().toEpochMilliseconds())}"
}
