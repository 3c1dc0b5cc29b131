/*
 * Turns a key function of index and item into a key function of index alone.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

class PendingReportItemKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
