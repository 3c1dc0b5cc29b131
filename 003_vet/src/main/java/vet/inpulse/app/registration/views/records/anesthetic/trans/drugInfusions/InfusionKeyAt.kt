/*
 * Maps an index to the key that the given function assigns to the item there.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

class InfusionKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
