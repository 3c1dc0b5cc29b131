/*
 * Each collect runs the upstream strings through SerialNumberValidationCollector, emitting one
 * validation state per value.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SerialNumberValidationFlow(
    private val upstream: Flow<String>
) : Flow<CreateNewOrgValidationState> {
    override suspend fun collect(collector: FlowCollector<CreateNewOrgValidationState>) {
        upstream.collect(SerialNumberValidationCollector(collector))
    }
}
