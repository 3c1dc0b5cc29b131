/*
 * Turns a stored ECG report into a stream of page view states for PDF building. The public method
 * walks the report's chart pages in order and numbers them from 2. It hands mini holter and
 * parallel pages to two private producers, which run inside the same channelFlow scope and push
 * their states through its send. Both producers turn the page's start position (a waveform index
 * plus a relative index) into a down-sampled absolute index. They use stored lead samples when the
 * page has them, or else cut samples from freshly down-sampled waveforms. Each producer sends an
 * error state when it finds no lead data.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import vet.inpulse.app.analysis.ecg.utils.ListIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.analysis.ecg.utils.downSampled
import vet.inpulse.app.analysis.ecg.utils.downSampledToAbsolute
import vet.inpulse.app.analysis.ecg.utils.toAbsolutIndex
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.ceil

/**
 * Holds no state, so every call rebuilds its waveform infos from the waveforms passed in.
 */
internal class EcgReportPdfServiceImpl() : EcgReportPdfService {

    /**
     * Returns a cold flow: nothing runs until it is collected, and each collection repeats the
     * whole walk over the pages.
     */
    override suspend fun createAllPdfPagesFromModels(
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>
    ): Flow<EcgReportPageViewState> =
        channelFlow {
            // Computed once and shared by every page, so all pages use the same start indexes and
            // chart sampling frequency.
            val waveformsInfos = AnalysisWaveformsInfos(waveforms)
            // A null report yields no chart pages, and the metrics step below is skipped as well.
            val ecgReportChartPages = ecgReport?.chartPages ?: listOf()

            // The metrics step is reached only when a report exists, and it is invoked before any
            // chart page is handled.
            if (ecgReport != null) addMetricsPageAndBuildPdf(cardiologist)

            ecgReportChartPages.forEachIndexed { index, ecgReportPage ->
                val page = index + 2
                when (ecgReportPage) {
                    is EcgReportChartPage.Waveform.MiniHolter.V1 -> {
                        createMiniHolterPageFromModel(
                            ecgReportPage,
                            waveformsInfos,
                            waveforms,
                            page,
                            recordInfos,
                            ecgReport?.filters ?: FilterPipeline.EMPTY
                        )
                    }

                    is EcgReportChartPage.Waveform.Parallel.V1 -> {
                        createParallelPageFromModel(
                            ecgReportPage,
                            waveformsInfos,
                            waveforms,
                            page,
                            recordInfos,
                            ecgReport?.filters ?: FilterPipeline.EMPTY
                        )
                    }

                    is EcgReportChartPage.Metrics.V1 -> {
                        /**
                         * do nothing, metrics page are not handled here
                         */
                    }
                }
            }
        }

    /**
     * Builds one single-lead page of up to six lanes. It sends either an error state or every
     * state emitted by the mini holter builder into the enclosing channel.
     */
    private suspend fun ProducerScope<EcgReportPageViewState>.createMiniHolterPageFromModel(
        ecgReportChartPage: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        page: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline,
    ) {
        val pageOrientation =
            if (ecgReportChartPage.landscape) PageOrientation.LANDSCAPE else PageOrientation.PORTRAIT
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)
        val leadData = ecgReportChartPage.leadData
        // Maps the page's (waveform, relative sample) pair onto one position counted across all
        // waveforms, using the waveforms' absolute start indexes.
        val initialAbsoluteIndex = toAbsolutIndex(
            ListIndexAndRelativeIndex(
                ecgReportChartPage.waveformIndex,
                ecgReportChartPage.initialRelativeIndex
            ), waveformsInfos.absoluteStartIndexes
        )

        /**
         * this index is based from 0 to 'records total samples' sizes
         */
        val initialDownSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
            initialAbsoluteIndex,
            waveformsInfos
        )

        // Number of samples that fit on one lane, which depends on speed, chart frequency and
        // orientation. It sets both the six-lane cut below and the line count.
        val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
            ecgReportChartPage.speed,
            waveformsInfos.chartSamplingFrequency,
            pageOrientation
        )

        // Stored samples win. Only when the page has none are samples cut out of the down-sampled
        // recording, which is recomputed for each such page.
        val data = leadData.data ?: run {
            downSampled(waveforms, waveformsInfos)
                .downSampledToAbsolute(waveformsInfos)
                .data
                .get(EcgLead.parseOrNull(leadData.leadName))
                ?.let { waveformLeadData ->

                    /**
                     *  add to initialDownSampledAbsoluteIndex one size of mini holter
                     *  to have the 6 lanes, and if list is too short,
                     *  then we just have the 5 lanes etc..
                     */

                    val totalSamples = (laneSamplesSize * 6).coerceAtMost(waveformLeadData.size)
                    // Example: lane 1000, lead length 4500, start 1000. totalSamples is min(6000,
                    // 4500) = 4500 and lastIndex is min(5500, 4500) = 4500, so 3500 samples are
                    // taken and the page gets ceil(3500 / 1000) = 4 lines.
                    val lastIndex = (initialDownSampledAbsoluteIndex + totalSamples)
                        .coerceAtMost<Int>(waveformLeadData.size)


                    waveformLeadData.asList()
                        .subList(initialDownSampledAbsoluteIndex, lastIndex)
                }
        }

        // Reached when the page has no stored data and the down-sampled lookup for the lead name
        // gives nothing. The range 0..1, the empty string and zero lines only fill the state's
        // slots.
        if (data == null) {
            send(
                EcgReportPageViewState.Waveform.MiniHolter(
                    leadData.leadName,
                    page,
                    EcgReportPageViewState.Status.Error.NoLeadData,
                    IntRange(0, 1),
                    gain,
                    speed,
                    pageOrientation,
                    "",
                    chartLines = 0
                )
            )
            // Returning here keeps the builder from being called without samples.
            return
        }

        // IntRange is inclusive, so the range covers start..start+size, which reaches one past the
        // last sample.
        val indexes = IntRange(
            initialDownSampledAbsoluteIndex,
            initialDownSampledAbsoluteIndex + data.size
        )
        // Keeps the waveform boundaries that fall on this page and makes them page-relative. For
        // example, start 1000, 3500 samples and down-sampled starts [0, 2500, 6000] give [1500].
        val waveformsSeparatorsIndexes = waveformsInfos
            .downSampledStartIndexes
            .filter { indexes.contains(it) }
            .map { it - initialDownSampledAbsoluteIndex }

        // Rounded up so that a partly filled last lane still gets its own line.
        val chartLines = ceil(data.size.toFloat() / laneSamplesSize).toInt()

        // Each state the builder emits is forwarded in order. This function returns only after
        // that flow completes, so pages are produced one after another.
        addMiniHolterPageAndBuildPdf(
            indexes = indexes,
            leadName = leadData.leadName,
            speed = speed,
            gain = gain,
            data = data.toFloatArray(),
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            recordInfos = recordInfos,
            separatorIndexes = waveformsSeparatorsIndexes,
            filters = filters,
            chartLines = chartLines,
            orientation = pageOrientation,
            page = page
        ).collect { send(it) }
    }

    /**
     * Builds one page showing several leads side by side over a single lane's worth of samples,
     * starting at the same down-sampled position for every lead.
     */
    private suspend fun ProducerScope<EcgReportPageViewState>.createParallelPageFromModel(
        ecgReportChartPage: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        page: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline,
    ) {

        val pageOrientation =
            if (ecgReportChartPage.landscape) PageOrientation.LANDSCAPE else PageOrientation.PORTRAIT

        val initialAbsoluteIndex = toAbsolutIndex(
            ListIndexAndRelativeIndex(
                ecgReportChartPage.waveformIndex,
                ecgReportChartPage.initialRelativeIndex
            ), waveformsInfos.absoluteStartIndexes
        )

        /**
         * this index is based from 0 to 'records total samples' sizes
         */
        val initialDownSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
            initialAbsoluteIndex,
            waveformsInfos
        )

        // Every lead without stored samples is filled from the down-sampled recording. Leads whose
        // name finds no data keep null data.
        val destination = ecgReportChartPage.leadData.map { leadData ->
            leadData.copy(
                data = leadData.data ?: run {
                    downSampled(waveforms, waveformsInfos)
                        .downSampledToAbsolute(waveformsInfos)
                        .data
                        .get(EcgLead.parseOrNull(leadData.leadName))
                        ?.let { waveformLeadData ->
                            val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
                                ecgReportChartPage.speed,
                                waveformsInfos.chartSamplingFrequency,
                                pageOrientation
                            ).coerceAtMost<Int>(waveformLeadData.size)


                            /**
                             *  add to initialDownSampledAbsoluteIndex one size of chart lane size
                             *  to have the one lane chart,
                             */
                            val lastIndex = (initialDownSampledAbsoluteIndex + laneSamplesSize)
                                .coerceAtMost<Int>(waveformLeadData.size)


                            // The lane size is capped at the lead length, and the end is capped at
                            // the lead length again. For example, lane 1000, length 800 and start
                            // 300 give lastIndex min(1300, 800) = 800, so 500 samples are taken.
                            waveformLeadData.asList()
                                .subList(initialDownSampledAbsoluteIndex, lastIndex)
                        }
                }
            )
        }

        // Leads still without data are dropped, so they appear neither in the page's lead list nor
        // in the builder input.
        val reportPageLeadDataList = destination.filter { it.data != null }

        val leads = reportPageLeadDataList.map { it.leadName }
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)

        // The error state is sent only when no lead at all has data. A page with some missing
        // leads is still built from the rest.
        if (reportPageLeadDataList.isEmpty()) {
            send(
                EcgReportPageViewState.Waveform.Parallel(
                    leads,
                    page,
                    EcgReportPageViewState.Status.Error.NoLeadData,
                    IntRange(0, 1),
                    gain,
                    speed,
                    pageOrientation,
                    ""
                )
            )
            return
        }

        // The filter above guarantees non-null data here. The first kept lead alone sets the page
        // length, range and separators, while each lead still passes its own array to the builder.
        val data = reportPageLeadDataList.first().data!!
        val dataSize = data.size

        // Same inclusive range as the mini holter page: start..start+dataSize.
        val indexes = IntRange(
            initialDownSampledAbsoluteIndex,
            initialDownSampledAbsoluteIndex + dataSize
        )

        val waveformsSeparatorsIndexes = waveformsInfos
            .downSampledStartIndexes
            .filter { indexes.contains(it) }
            .map { it - initialDownSampledAbsoluteIndex }

        // Forwards every state of the parallel builder in order. Unlike the mini holter page, no
        // line count is passed.
        addParallelPageAndBuildPdf(
            indexes = indexes,
            speed = speed,
            gain = gain,
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            leadsWithData = reportPageLeadDataList.map { it.leadName to it.data!!.toFloatArray() },
            recordInfos = recordInfos,
            separatorIndexes = waveformsSeparatorsIndexes,
            filters = filters,
            orientation = pageOrientation,
            page = page
        ).collect { send(it) }
    }

}
