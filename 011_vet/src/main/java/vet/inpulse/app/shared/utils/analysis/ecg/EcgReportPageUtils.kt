/*
 * Turns a report page view state into its stored chart-page model, or null when the page has
 * nothing to chart. Cover pages map to null, and HRV pages copy their id, range and histogram
 * step. Waveform pages take their lead samples from ecgChartData, cut to the page's downsampled
 * index range. They also locate that range's start in the recording through waveformsInfos, first
 * converting it to an original absolute index and then splitting that into a waveform index and a
 * relative index.
 */
package vet.inpulse.app.shared.utils.analysis.ecg

import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportPageLeadData
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.shared.models.PageOrientation

fun EcgReportViewPage.toModel(
    ecgChartData: Map<EcgLead, WaveformData.Static>,
    waveformsInfos: AnalysisWaveformsInfos,
): EcgReportChartPage? {
    return when (this) {
        is EcgReportViewPage.CoverPage -> null
        is EcgReportViewPage.Hrv -> EcgReportChartPage.Hrv.V1(
            id = this.id,
            selectionRange = this.absoluteIndexes,
            histogramStep = this.histogramStep,
        )
        is EcgReportViewPage.Waveform.MiniHolter -> {
            // An unparsable lead name gives a null key, so the lookup below misses and the whole
            // MiniHolter page maps to null.
            val lead = EcgLead.parseOrNull(leadName)
            val leadData = ecgChartData[lead]?.data?.storage?.asList()
            if (leadData == null) {
                null
            } else {
                // Only the first index of the downsampled range is mapped back to an original
                // index; the sample slice below stays in downsampled indexes.
                val initialAbsoluteIndex = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(downSampledAbsoluteIndexes.first, waveformsInfos)

                val (waveformIndex, initialRelativeIndex) = waveformsInfos.waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndex = initialAbsoluteIndex)

                // The slice ends at the range's last index inclusive, clamped to the data size;
                // e.g. range 100..199 over 150 samples keeps indexes 100 to 149. The start is not
                // clamped, so it must lie within the data.
                EcgReportChartPage.Waveform.MiniHolter.V1(
                    id = this.id,
                    waveformIndex = waveformIndex,
                    initialRelativeIndex = initialRelativeIndex,
                    gain = gain.gainValue,
                    speed = speed.speedValue.toFloat(),
                    landscape = orientation == PageOrientation.LANDSCAPE,
                    samplingFrequency = waveformsInfos.chartSamplingFrequency,
                    leadData = EcgReportPageLeadData(
                        leadName = leadName,
                        data = leadData.subList(
                            fromIndex = downSampledAbsoluteIndexes.first,
                            toIndex = minOf(downSampledAbsoluteIndexes.last + 1, leadData.size),
                        ),
                    ),
                )
            }
        }
        is EcgReportViewPage.Waveform.Parallel -> {
            val initialAbsoluteIndex = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(downSampledAbsoluteIndexes.first, waveformsInfos)

            val (waveformIndex, initialRelativeIndex) = waveformsInfos.waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndex = initialAbsoluteIndex)

            // Leads that cannot be parsed or have no chart data are dropped instead of failing the
            // page, so leadData may hold fewer leads than leadsNames, or none.
            val leadsData = leadsNames.mapNotNull { leadName ->
                val lead = EcgLead.parseOrNull(leadName)
                val leadData = ecgChartData[lead]?.data?.storage?.asList()

                if (leadData != null) {
                    EcgReportPageLeadData(
                        leadName = leadName,
                        data = leadData.subList(
                            fromIndex = downSampledAbsoluteIndexes.first,
                            toIndex = minOf(downSampledAbsoluteIndexes.last + 1, leadData.size),
                        ),
                    )
                } else {
                    null
                }
            }

            // Unlike MiniHolter, this page is built even when every lead was dropped.
            EcgReportChartPage.Waveform.Parallel.V1(
                id = this.id,
                waveformIndex = waveformIndex,
                initialRelativeIndex = initialRelativeIndex,
                gain = gain.gainValue,
                speed = speed.speedValue.toFloat(),
                landscape = orientation == PageOrientation.LANDSCAPE,
                samplingFrequency = waveformsInfos.chartSamplingFrequency,
                leadData = leadsData,
            )
        }
    }
}
