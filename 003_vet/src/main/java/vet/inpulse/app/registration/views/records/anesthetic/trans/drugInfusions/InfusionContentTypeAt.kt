/*
 * Maps an index to the content type that the given function assigns to the item there.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

class InfusionContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
