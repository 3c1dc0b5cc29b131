package vet.inpulse.app.analysis.ecg.views.report.components

// Maps a lazy list index to the content type of the item at that position.
internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?, private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The item at the index is passed to contentType; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
