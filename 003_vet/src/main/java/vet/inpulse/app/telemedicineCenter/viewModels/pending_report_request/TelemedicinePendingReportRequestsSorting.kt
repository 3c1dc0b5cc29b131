/*
 * Returns a new list of pending report requests ordered by the chosen field (request date, patient
 * name or due date) and direction, leaving the input list unchanged.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem

suspend fun sortPendingReportRequests(
    sorter: TelemedicineSorterOrder,
    data: List<RemoteReportRequestItem.Pending>
): List<RemoteReportRequestItem.Pending> {
    // Both whens are expressions without an else, so any new sorter or order value needs its own
    // branch here.
    return when (sorter.sorter) {
        TelemedicineSorter.REQUEST_DATE -> when (sorter.order) {
            SorterOrder.ASCENDING -> data.sortedBy { it.requestDate }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.requestDate }
        }

        TelemedicineSorter.PATIENT_NAME -> when (sorter.order) {
            // Lowercasing makes the order case-insensitive. A null name sorts first when ascending
            // and last when descending, and equal keys keep their input order.
            SorterOrder.ASCENDING -> data.sortedBy { it.patientName?.lowercase() }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.patientName?.lowercase() }
        }

        TelemedicineSorter.DUE_TIME -> when (sorter.order) {
            SorterOrder.ASCENDING -> data.sortedBy { it.dueDate }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.dueDate }
        }
    }
}
