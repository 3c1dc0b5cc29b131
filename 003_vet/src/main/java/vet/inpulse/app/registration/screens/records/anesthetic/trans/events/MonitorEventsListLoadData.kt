/*
 * Gives the events list view model a loadData call that delegates to its adapter.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListViewModel

private fun MonitorEventsListViewModel.loadData() = adapter.loadData()
