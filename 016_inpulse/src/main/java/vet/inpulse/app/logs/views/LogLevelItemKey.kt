/*
 * Adapts a per-item key function to lookup by index, applying it to the list item at that
 * position.
 */
package vet.inpulse.app.logs.views

internal class LogLevelItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }

}
