/*
 * Removes baseline drift one sample at a time. A one-pole recursion built from IIR.baselineCoeff
 * smooths the input, and a moving average of that smoothed signal is subtracted from a delayed
 * copy of the raw input. reset clears all three stages together.
 */
package vet.inpulse.sigproc.filters

import kotlin.math.round
import vet.inpulse.sigproc.core.SigProcException

private const val MOVING_AVERAGE_COEFICIENT: Double = 0.75

class BaselineFilter @Throws(SigProcException::class) constructor(val fs: Int, baselineFreq: Float) : Filter {

    override var activated: Boolean = true;

    /**
     * With fs = 250 the raw delay line holds round(93.75) = 94 samples and the average window
     * holds round(187.5) = 188.
     */
    val rawBuffer: FloatBuffer = FloatBuffer.create(round(0.5 * fs * MOVING_AVERAGE_COEFICIENT).toInt())
    val averageBuffer: FloatBuffer = FloatBuffer.create(round(fs * MOVING_AVERAGE_COEFICIENT).toInt())
    val simpleSt: SimpleFilter

    init {
        val coeff = IIR.baselineCoeff(fs, baselineFreq)
        simpleSt = SimpleFilter(fs, coeff)
    }

    override fun filterData(newData: Float): Float {
        val baselineValue = simpleSt.filterData(newData)

        averageBuffer.put(baselineValue)

        val average = averageBuffer.sum / averageBuffer.actual_size
        // Reads the oldest stored raw sample before the new one is written; on the first call the
        // buffer is still empty and this reads 0.
        val bufferedValue = rawBuffer.get(rawBuffer.actual_size)
        rawBuffer.put(newData)

        return bufferedValue - average
    }

    override fun filt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int) {
        TODO("Not yet implemented")
    }

    override fun filtFilt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int) {
        TODO("Not yet implemented")
    }

    override fun reset() {
        simpleSt.reset()
        rawBuffer.reset()
        averageBuffer.reset()
    }
}
