package vet.inpulse.core.pdfBuilder.typst.builders.ecg

import vet.inpulse.core.pdfBuilder.shared.models.ecg.WaveformChartPage

/**
 * Returns a copy of the page with its timeline events cleared; both variants are handled so the
 * when stays exhaustive and keeps the page's concrete type.
 */
private fun WaveformChartPage.withoutData(): WaveformChartPage =
    when (this) {
        is WaveformChartPage.Miniholter.V1 ->
            copy(
                timelineEvents = emptyList(),
            )
        is WaveformChartPage.Parallel.V1 ->
            copy(
                timelineEvents = emptyList(),
            )
    }
