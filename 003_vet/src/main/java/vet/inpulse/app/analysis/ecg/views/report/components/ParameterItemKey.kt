/*
 * Resolves a list index to the key that the given function derives from that item.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

class ParameterItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
