/*
 * Counts screen-ends reached by the ECG and PPG waveforms; each side's canAdd check holds only
 * while its count does not exceed the other's.
 */
package vet.inpulse.app.acquisition.monitor.utils

import kotlinx.atomicfu.atomic

class EcgPpgWaveformSync {
    private val ecgCount = atomic(0)
    private val ppgCount = atomic(0)

    fun reset() {
        ecgCount.value = 0
        ppgCount.value = 0
    }

    fun canAddEcg() = ecgCount.value <= ppgCount.value

    fun canAddPpg() = ppgCount.value <= ecgCount.value

    fun endOfEcgScreenReached() {
        ecgCount.value++
    }

    fun endOfPpgScreenReached() {
        ppgCount.value++
    }
}
