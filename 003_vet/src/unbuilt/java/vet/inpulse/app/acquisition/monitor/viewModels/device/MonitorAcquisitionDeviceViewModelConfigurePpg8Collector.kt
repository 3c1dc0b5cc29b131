/*
 * Acts as a flow collector that appends every emitted Float to the view model's HRV PPG chart
 * data.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

internal class MonitorAcquisitionDeviceViewModelConfigurePpg8Collector(
    private val model: MonitorAcquisitionDeviceViewModel
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model.hrvPpgChartData.data.addData(value)
    }
}
