/*
 * Maps a list index to that item's content type by applying the supplied function.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
