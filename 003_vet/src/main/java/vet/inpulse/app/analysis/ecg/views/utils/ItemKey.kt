/*
 * Adapts a key function of index and phrase-bank item into an index-only lookup over a fixed item
 * list.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import vet.inpulse.core.models.phraseBank.PhraseBankItem

internal class ItemKey(
    private val key: (Int, PhraseBankItem) -> Any,
    private val items: List<PhraseBankItem>
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any {
        return key(itemIndex, items[itemIndex])
    }
}
