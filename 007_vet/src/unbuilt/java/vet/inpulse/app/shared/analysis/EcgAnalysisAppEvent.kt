/*
 * A closed set of ECG analysis events, each with the receiverId that AppEvent requires. A picked
 * phrase may have a null usage, while a filter preset choice always has a preset.
 */
package vet.inpulse.app.shared.analysis

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.utils.AppEvent

sealed interface EcgAnalysisAppEvent : AppEvent {
    data class PhrasePicked(override val receiverId: Uuid, val phraseId: Uuid, val usage: PhraseUsage?) :
        EcgAnalysisAppEvent

    data class ChosenFilterPreset(
        override val receiverId: Uuid,
        val filterPreset: EcgAnalysisFiltersPreset,
    ) : EcgAnalysisAppEvent
}
