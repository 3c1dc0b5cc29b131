/*
 * Maps a grid index to a key by applying key to that item.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

internal class ItemKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }

}
