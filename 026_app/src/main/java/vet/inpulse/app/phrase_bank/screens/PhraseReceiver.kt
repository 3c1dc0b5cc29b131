package vet.inpulse.app.phrase_bank.screens

import kotlin.uuid.Uuid
import vet.inpulse.core.models.phraseBank.PhraseLabel

/**
 * Who gets the phrase picked in the phrase bank: the picked phrase is sent on the event bus to
 * [receiverId], tagged with the [usage] label (null when the phrase has no particular use).
 */
data class PhraseReceiver(
    val receiverId: Uuid,
    val usage: PhraseLabel?,
)
