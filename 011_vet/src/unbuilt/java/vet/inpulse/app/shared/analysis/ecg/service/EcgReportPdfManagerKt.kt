/*
 * Suspends until a PDF build flow reaches a final state and returns the first Error or Generated
 * value.
 */
@file:JvmName("EcgReportPdfManagerKt")

package vet.inpulse.app.shared.analysis.ecg.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

suspend fun Flow<EcgReportPdfState>.waitBuildPdfFinished(): EcgReportPdfState {
    // The when has no else branch, so any new state type must be classified here.
    val endState = this.first { state: EcgReportPdfState ->
        when (state) {
            is EcgReportPdfState.Error,
            is EcgReportPdfState.Generated -> true

            is EcgReportPdfState.Generating -> false
        }
    }
    return endState
}
