/*
 * Adapts a collector of nullable UUIDs so it can receive nullable Cardiologist values, passing on
 * only each value's id.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist

@OptIn(ExperimentalUuidApi::class)
class CardiologistIdCollector(private val collector: FlowCollector<Uuid?>) :
    FlowCollector<Cardiologist?> {
    override suspend fun emit(value: Cardiologist?) {
        // A null cardiologist is passed on as a null id.
        collector.emit(value?.id)
    }
}
