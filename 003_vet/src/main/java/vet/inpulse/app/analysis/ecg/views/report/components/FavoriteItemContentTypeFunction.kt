package vet.inpulse.app.analysis.ecg.views.report.components

// Maps a lazy list index to the content type of the favorite item at that position.
internal class FavoriteItemContentTypeFunction(
    private val contentType: (Any) -> Any?, private val items: List<Any>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; a null result is passed on as is.
        return contentType(items[index])
    }
}
