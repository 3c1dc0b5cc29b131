package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each incoming id to whether it matches the model's cardiologist id.
class CardioIdMatchFlow(
    private val source: Flow<String>,
    private val model: TelemedicineCardiologistDetailViewModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            object : FlowCollector<String> {
                override suspend fun emit(value: String) =
                    collector.emit(value == model.cardioId.toString())
            }
        )
    }
}
