/*
 * Maps a list index to that item's key by applying the supplied key function.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

class ItemKeyLookup(private val key: (Any) -> Any?, private val items: List<Any>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
