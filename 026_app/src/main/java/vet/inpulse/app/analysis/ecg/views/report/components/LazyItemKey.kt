/*
 * Turns a list index into a key by passing that item to key.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

class LazyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
