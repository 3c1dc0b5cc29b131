/*
 * Holds the ir and red dynamic waveforms and applies each size limit, reset or new sample to both
 * buffers together, so the two traces stay in step.
 */
package vet.inpulse.app.shared.data

import vet.inpulse.app.shared.krafiks.WaveformData

data class PpgChartData(
    val ir: WaveformData.Dynamic,
    val red: WaveformData.Dynamic,
) {
    fun setMaxSize(maxSize: Int) {
        ir.data.maxSize = maxSize
        red.data.maxSize = maxSize
    }

    fun reset() {
        ir.data.reset()
        red.data.reset()
    }

    fun addData(
        irData: Float,
        redData: Float,
    ) {
        ir.data.addData(irData)
        red.data.addData(redData)
    }
}
