package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.math.roundToInt
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.SizeAndDensity

/**
 * Calculates CO2 chart size when chart height changes based on visible window duration.
 */
class CapnoChartSizeUpdater(
    private val viewModel: MonitorAcquisitionDeviceViewModel
) {
    /**
     * A null size leaves maxSize unchanged, so the previous window stays in effect until a real
     * size arrives.
     */
    suspend operator fun invoke(capnoSpeed: CapnoSpeed, chartSize: SizeAndDensity?) {
        val view = chartSize ?: return
        with(view.density) {
            val chartWindowHeightDp = view.heightPx.toDp()

            // Height in dp over speed gives seconds shown; e.g. 300 dp at 25 gives 12 s, so 1200
            // samples at 100 Hz.
            val visibleWindowTimeInSeconds = (chartWindowHeightDp / capnoSpeed.speedValue)
            // Capnography sampling rate in samples per second
            val capnoFS = 100.0f
            val capnoMaxSize = (visibleWindowTimeInSeconds * capnoFS).roundToInt()

            viewModel.capnoChartData.data.maxSize = capnoMaxSize
        }
    }
}
