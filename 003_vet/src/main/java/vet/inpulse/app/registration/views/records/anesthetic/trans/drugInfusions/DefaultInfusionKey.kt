package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

// Maps every item to null.
object DefaultInfusionKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item means no item supplies its own key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
