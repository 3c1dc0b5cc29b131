/*
 * Defines the ECG analysis events carried on the app's event channel, each addressed to a
 * receiverId: a picked phrase with optional usage, a chosen filter preset, or a report message.
 */
package vet.inpulse.app.shared.analysis

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.utils.AppEvent

sealed interface EcgAnalysisAppEvent : AppEvent {
    data class PhrasePicked(
        override val receiverId: Uuid,
        val phraseId: Uuid,
        val usage: String?,
    ) : EcgAnalysisAppEvent

    data class ChosenFilterPreset(
        override val receiverId: Uuid,
        val filterPreset: EcgAnalysisFiltersPreset,
    ) : EcgAnalysisAppEvent

    data class SendReportMessage(
        override val receiverId: Uuid,
        val message: String,
    ) : EcgAnalysisAppEvent
}
