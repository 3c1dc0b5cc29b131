/*
 * Wraps the profile view model as a function of a nullable String, forwarding each value, null
 * included, to setCustomEventDescription unchanged.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel

internal class MonitorEventProfileSetCustomDescription(private val viewModel: MonitorEventProfileViewModel) :
    (String?) -> Unit {
    override fun invoke(description: String?) {
        viewModel.setCustomEventDescription(description = description)
    }
}
