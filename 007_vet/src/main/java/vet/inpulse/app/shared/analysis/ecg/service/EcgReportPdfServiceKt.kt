@file:JvmName("EcgReportPdfServiceKt")

package vet.inpulse.app.shared.analysis.ecg.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

/**
 * Wait for the pdf generation to be finished: when state is either generated or error
 */
suspend fun Flow<EcgReportPdfState>.waitBuildPdfFinished(): EcgReportPdfState = first {
    // The when is exhaustive, so adding a new state forces a decision here; first suspends until a
    // terminal state arrives.
    when (it) {
        // Idle and Generating are skipped, so a flow that completes without a terminal state makes
        // first throw.
        EcgReportPdfState.Idle, EcgReportPdfState.Generating -> false
        is EcgReportPdfState.Error, is EcgReportPdfState.Generated -> true
    }
}
