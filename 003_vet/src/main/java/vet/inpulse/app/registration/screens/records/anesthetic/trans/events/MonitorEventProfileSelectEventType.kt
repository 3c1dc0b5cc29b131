/*
 * Wraps the profile view model as a function of MonitorEventType, so it can be passed wherever a
 * selection callback is expected.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel
import vet.inpulse.core.models.model.MonitorEventType

internal class MonitorEventProfileSelectEventType(private val viewModel: MonitorEventProfileViewModel) :
    (MonitorEventType) -> Unit {
    override fun invoke(eventType: MonitorEventType) {
        viewModel.selectEventType(eventType = eventType)
    }
}
