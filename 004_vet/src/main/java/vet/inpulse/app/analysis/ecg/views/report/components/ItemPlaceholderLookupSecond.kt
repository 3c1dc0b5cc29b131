package vet.inpulse.app.analysis.ecg.views.report.components

/**
 * Index lookup that reads the list entry, then always returns null.
 */
private class ItemPlaceholderLookupSecond(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
