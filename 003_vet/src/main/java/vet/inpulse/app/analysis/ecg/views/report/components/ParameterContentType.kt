/*
 * Maps a list index to a content type, which is always null.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

class ParameterContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside the list.
        items[index]
        // Items declare no content type.
        return null
    }
}
