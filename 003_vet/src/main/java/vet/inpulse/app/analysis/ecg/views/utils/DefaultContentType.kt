package vet.inpulse.app.analysis.ecg.views.utils

import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Index-only content type lambda for a lazy list. Returning null puts every item in one shared
 * type.
 */
internal class DefaultContentType(
    private val items: List<PhraseBankItem>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        // Reading the item still throws for an out-of-range index, just as ItemKey does.
        items[itemIndex]
        // No content type is assigned to the items
        return null
    }
}
