package vet.inpulse.app.analysis.ecg.views.report.components

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside the items list.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
