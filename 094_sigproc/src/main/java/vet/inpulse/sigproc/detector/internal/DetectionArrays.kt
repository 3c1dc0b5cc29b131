/*
 * Groups the scratch arrays and interval copy that a detection pass reads and writes.
 */
package vet.inpulse.sigproc.detector.internal

internal class DetectionArrays(intervals: ComplexIntervals) {
    /**
     * Reading any lateinit array before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var derConvolvedQrsSquaredAverage: FloatArray
    lateinit var derConvolvedQrs: FloatArray
    lateinit var convolvedQrs: FloatArray
    lateinit var derConvolvedPt: FloatArray
    lateinit var convolvedPt: FloatArray
    val thresholdArray = FloatArray(10)

    val complexIntervalsTemp = intervals.copy()
    var arraysLen: Int = 0
}
