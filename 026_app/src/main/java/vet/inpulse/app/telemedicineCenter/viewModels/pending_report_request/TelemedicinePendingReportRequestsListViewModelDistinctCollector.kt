/*
 * Reduces each emitted list of pending report request items to its distinct patient species, puts
 * a null entry first, and forwards that list downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.core.models.model.PatientSpecies

class TelemedicinePendingReportRequestsListViewModelDistinctCollector<T> constructor(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val items = value as List<RemoteReportRequestItem.Pending>
        // Species are de-duplicated by database id or by custom name
        val distinct = items
            .mapNotNull { pending -> pending.patientSpecies }
            .distinctBy { species ->
                when (species) {
                    is PatientSpecies.FromDb -> "db:" + species.speciesId
                    is PatientSpecies.Custom -> "custom:" + species.name
                }
            }
        // Order follows first occurrence: FromDb 3, FromDb 3, Custom "x" gives null, FromDb 3,
        // Custom "x". The prefixes keep an id and a name with the same text apart, and an empty
        // list still emits a lone null.
        return downstream.emit(listOf(null) + distinct)
    }
}
