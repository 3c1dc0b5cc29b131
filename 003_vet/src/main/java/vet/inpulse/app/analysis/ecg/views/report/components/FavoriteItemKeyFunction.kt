package vet.inpulse.app.analysis.ecg.views.report.components

// Maps a lazy list index to the key of the favorite item at that position.
internal class FavoriteItemKeyFunction(
    private val key: (Any) -> Any, private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
