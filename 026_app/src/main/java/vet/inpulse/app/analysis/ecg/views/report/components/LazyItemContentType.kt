package vet.inpulse.app.analysis.ecg.views.report.components

class LazyItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the index bounds check even though the type is constant.
        items[index]
        return null
    }
}
