package vet.inpulse.app.analysis.ecg.views.report.components

// Maps a lazy list index to the key of the item at that position.
internal class ItemKeyFunction(
    private val key: (Any) -> Any, private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items; the list must match the one
     * the lazy list was built from.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
