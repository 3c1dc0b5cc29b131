/*
 * Presents a flow of nullable cardiologists as a flow of their ids, mapping lazily each time it is
 * collected.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist

@OptIn(ExperimentalUuidApi::class)
class CardiologistIdFlow(private val upstream: Flow<Cardiologist?>) : Flow<Uuid?> {
    override suspend fun collect(collector: FlowCollector<Uuid?>) {
        // Every upstream emission goes through CardiologistIdCollector, so ids arrive in upstream
        // order.
        upstream.collect(CardiologistIdCollector(collector))
    }
}
