/*
 * Maps an index to its item's key via the given function.
 */
package vet.inpulse.app.deviceConfig.views

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
