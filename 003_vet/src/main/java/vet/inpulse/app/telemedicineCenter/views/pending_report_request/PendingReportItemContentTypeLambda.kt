/*
 * Maps any list index to the constant content type "pendingItem"; the cast fails with
 * ClassCastException when that entry isn't Pending.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem

class PendingReportItemContentTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        val item = items[index] as RemoteReportRequestItem.Pending
        return "pendingItem"
    }
}
