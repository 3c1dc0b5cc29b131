/*
 * Holds the working buffers for one ECG detection pass: a length counter, five optional float
 * arrays that start out empty, a threshold array and its own interval record.
 */
package vet.inpulse.sigproc.ecg

data class DetectionArrays(
        var arrays_len: Int,
        var convolved_QRS: FloatArray?,
        var der_convolved_QRS: FloatArray?,
        var der_convolved_QRS_squared_average: FloatArray?,
        var convolved_PT: FloatArray?,
        var der_convolved_PT: FloatArray?,
        var threshold_array: FloatArray,
        var complex_intervals_temp: ComplexIntervals
) {
    companion object {
        /**
         * Starts with length 0 and all five optional arrays null; the threshold array is
         * zero-filled at threshold_array_size, and the intervals come from
         * complexIntervals.copy().
         */
        fun create(complexIntervals: ComplexIntervals) =
                DetectionArrays(
                        arrays_len = 0,
                        convolved_QRS = null,
                        der_convolved_QRS = null,
                        der_convolved_QRS_squared_average = null,
                        convolved_PT = null,
                        der_convolved_PT = null,
                        threshold_array = FloatArray(threshold_array_size),
                        complex_intervals_temp = complexIntervals.copy()
                )
    }
}
