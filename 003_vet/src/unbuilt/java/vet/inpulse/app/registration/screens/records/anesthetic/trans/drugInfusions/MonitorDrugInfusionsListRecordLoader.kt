/*
 * Starts loading the list for the record that the screen holds.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListViewModel

internal class MonitorDrugInfusionsListRecordLoader(
    private val viewModel: MonitorDrugInfusionsListViewModel,
    private val screen: MonitorDrugInfusionsListScreen,
) {
    /**
     * The record id is set first so that loadData works on the screen's record.
     */
    suspend fun load() {
        viewModel.setRecordId(screen.recordId)
        viewModel.adapter.loadData()
    }
}
