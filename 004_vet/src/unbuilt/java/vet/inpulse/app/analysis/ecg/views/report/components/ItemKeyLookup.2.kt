/*
 * Turns a per-item key function into a lookup by list index.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

private class ItemKeyLookup(
    private val key: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
