/*
 * Feeds a PhraseBank flow for one user by running two collections in one coroutine scope:
 * synchronizer download signals go to a download collector, and the handler's phrase banks go to a
 * collector that can emit into this flow.
 */
package vet.inpulse.core.client.phraseBank

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import vet.inpulse.core.models.phraseBank.PhraseBank

internal suspend inline fun FlowCollector<PhraseBank>.collectUsersPhraseBank(
    handler: PhraseBankHandlerImpl,
    userId: String
): Unit = coroutineScope {

    // Listen for synchronizer downloads in the background while the phrase banks are observed.
    launch {
        // Sharing runs in the launched coroutine, and the initial Unit means the collector gets
        // one value as soon as it subscribes.
        val onDownload = handler.synchronizer.onDownload.stateIn(this, SharingStarted.Eagerly, Unit)

        onDownload.collect(
            PhraseBankDownloadCollector(handler = handler, userId = userId)
        )
    }

    // This is the receiving FlowCollector, so the collector can emit to the caller; the call
    // returns only after both collections finish.
    handler.phraseBanks.collect(
        UsersPhraseBankCollector(
            userId = userId,
            phraseBankFlow = this@collectUsersPhraseBank,
            handler = handler
        )
    )
}
