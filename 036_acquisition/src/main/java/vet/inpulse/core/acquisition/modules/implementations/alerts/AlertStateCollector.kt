/*
 * Collects alert states from a flow and stores each one in the module's alertState, replacing the
 * previous value.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlinx.coroutines.flow.FlowCollector

private class AlertStateCollector<T>(
    private val module: AlertAcquisitionControllerModuleImpl
) : FlowCollector<AcquisitionAlertState> {

    override suspend fun emit(value: AcquisitionAlertState) {
        module.alertState.value = value
    }
}
