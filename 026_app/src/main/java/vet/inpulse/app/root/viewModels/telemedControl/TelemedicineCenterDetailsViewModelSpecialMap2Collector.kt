/*
 * Turns each value from the upstream flow into a premium-privileges flag and forwards it to the
 * wrapped collector.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterInfoDTO

class TelemedicineCenterDetailsViewModelSpecialMap2Collector<T>(val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value yields false, and a non-null value of another type throws on the cast.
        collector.emit((value as IncloudTelemedicineCenterInfoDTO?)?.hasPremiumPrivileges ?: false)
    }
}
