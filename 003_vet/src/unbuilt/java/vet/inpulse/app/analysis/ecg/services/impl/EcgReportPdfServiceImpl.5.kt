/*
 * Builds one mini-holter waveform page as a cold Flow, so nothing runs until it is collected. It
 * first emits a Generating view state, then turns the lead samples into a chart with a title, a
 * footnote and light-theme grid and signal colors. Finally it passes that state, with a callback
 * that draws the chart into a file, to the page-building step.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

class EcgReportPdfServiceImpl: EcgReportPdfService {
    override fun addMiniHolterPageAndBuildPdf(
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: FloatArray,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines: Int,
        orientation: PageOrientation,
        page: Int
    ): Flow<EcgReportPageViewState> = flow {
        val status = EcgReportPageViewState.Status.Generating
        val intervalString = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency)
        val state = EcgReportPageViewState.Waveform.MiniHolter(
            leadName = leadName,
            page = page,
            status = status,
            interval = downSampledAbsoluteIndexes,
            gain = gain,
            speed = speed,
            orientation = orientation,
            intervalString = intervalString,
            chartLines = chartLines
        )

        // Emitted before any chart work, so a collector can show the page as generating at once.
        emit(state)

        // The whole lead array is charted as given; the interval range only labels the page and
        // its interval string.
        val waveform = leadData.toList()

        val title = getWaveformTitle(recordInfos)
        val footnote = getWaveformFootnote(speed, gain, filters)

        // Colors always come from the light palette, converted to ARGB, whatever theme the app is
        // showing.
        val chart = waveform.toMiniholterWaveformChart(
            title = title,
            footnote = footnote,
            leadName = leadName,
            speedValue = speed.speedValue,
            gainValue = gain.gainValue,
            samplingFrequency = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            chartLines = chartLines,
            orientation = orientation,
            majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),
            waveformColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb(),
            waveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb()
        )

        // The chart is built once above and captured by the lambda, which only draws it into
        // whatever file the step supplies.
        buildPdfChartPageAndImageAndUpdateViewState(
            state = state,
            orientation = orientation,
            stateUpdate = { file -> buildChartPdf(chart, file) }
        )
    }

}
