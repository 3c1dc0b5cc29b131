package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.models.record_data.NibpPulseInfo

/**
 * Interface to abstract different implementations of automatic pulse detection in oscillometry data.
 *
 */
internal interface NibpPulseCalculator {

    /**
     * Calculates pulse's peaks info.
     * @param oscillometryData Oscillometry float data array (deflation).
     * @param offset Initial offset index to start calculation.
     * @param length Total points to be considered in the calculation (from offset). Defaults to data's array size.
     * @return [NibpPulseInfo] with pulse peak info. Avg+std are given in index counting units.
     */
    fun calculatePulsePeaks(
        oscillometryData: FloatArray, offset: Int = 0, length: Int = oscillometryData.size
    ): NibpPulseInfo
}
