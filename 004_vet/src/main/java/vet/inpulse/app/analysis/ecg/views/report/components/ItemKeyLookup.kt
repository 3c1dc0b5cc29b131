package vet.inpulse.app.analysis.ecg.views.report.components

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
