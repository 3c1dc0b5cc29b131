/*
 * Maps an index to its item's content type via the given function.
 */
package vet.inpulse.app.deviceConfig.views

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
