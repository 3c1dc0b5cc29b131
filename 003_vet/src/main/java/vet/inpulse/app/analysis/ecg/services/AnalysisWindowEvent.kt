/*
 * Window events keyed by analysis id: either open a new window or bring one to the front.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.uuid.Uuid

sealed interface AnalysisWindowEvent {
    val analysisId: Uuid

    data class OpenNew(override val analysisId: Uuid) : AnalysisWindowEvent

    data class BringToFront(override val analysisId: Uuid) : AnalysisWindowEvent
}
