/*
 * Turns each batch of pending report requests into a species option list and emits it downstream:
 * entries without a species are dropped, duplicates are removed, and a null entry is put first.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.core.models.model.PatientSpecies

private class PendingSpeciesCollector(
    private val downstream: FlowCollector<List<PatientSpecies?>>
) : FlowCollector<List<RemoteReportRequestItem.Pending>> {

    override suspend fun emit(value: List<RemoteReportRequestItem.Pending>) {
        // The type prefix keeps a FromDb id and a Custom name with the same text apart, for
        // example "db:5" versus "custom:5". distinctBy keeps the first match in its original
        // order, and an empty batch still emits [null].
        val list = value.mapNotNull { it.patientSpecies }.distinctBy {
            when(it) {
                is PatientSpecies.FromDb -> "db:${it.speciesId}"
                is PatientSpecies.Custom -> "custom:${it.name}"
            }
        }
        // A leading null entry stands for "no species filter"
        downstream.emit(listOf(null) + list)
    }
}
