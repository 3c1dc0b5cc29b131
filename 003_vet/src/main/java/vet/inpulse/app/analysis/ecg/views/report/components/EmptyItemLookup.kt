package vet.inpulse.app.analysis.ecg.views.report.components

// Items have no content type; the item is still looked up by index.
internal class EmptyItemLookup(private val items: List<*>) : (Int) -> Any? {
    /**
     * Always returns null. The item is still read, so an out-of-range index throws here.
     */
    override fun invoke(it: Int): Any? {
        val param = items[it]
        return null
    }
}
