package vet.inpulse.sigproc.detector.internal

import vet.inpulse.sigproc.detector.SpeciesParams

/**
 * Internal calibration state: CWT wavelet parameters.
 */
class Cwt(params: SpeciesParams) {
    var ngpQrs: Int = params.ngpQrs
    var ngpPt: Int = params.ngpPt
    /**
     * These start empty and get filled during calibration; the Len fields track the usable length.
     */
    var waveletVectorQrs: FloatArray = FloatArray(0)
    var waveletVectorPt: FloatArray = FloatArray(0)
    var waveletVectorQrsLen: Int = 0
    var waveletVectorPtLen: Int = 0
}
