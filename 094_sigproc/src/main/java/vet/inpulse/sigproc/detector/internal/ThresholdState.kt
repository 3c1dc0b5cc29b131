/*
 * Holds a reassignable maxQrs and a limiarVector that defaults to ten zeros.
 */
package vet.inpulse.sigproc.detector.internal

internal class ThresholdState(var maxQrs: Float, val limiarVector: FloatArray = FloatArray(10))
