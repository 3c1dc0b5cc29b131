/*
 * Bundles nine tuning values into one immutable record, with a fixed preset in the companion for
 * each of five species. As a data class, presets compare by value, and copy() can derive variants.
 */
package vet.inpulse.sigproc.detector

data class SpeciesParams(
    val waveletQrsLim: Float,
    val waveletPtLim: Float,
    val scaleQrs: Float,
    val scalePt: Float,
    val ngpQrs: Int,
    val ngpPt: Int,
    val wQrs: Float,
    val tc: Float,
    val minR: Float,
) {
    /**
     * All five presets share waveletPtLim 0.01, scalePt 0.02 and ngpPt 5.
     */
    companion object {
        /**
         * HUMAN alone uses the larger QRS wavelet values and ngpQrs 18.
         */
        val HUMAN = SpeciesParams(
            waveletQrsLim = 0.036f,
            waveletPtLim = 0.01f,
            scaleQrs = 0.014f,
            scalePt = 0.02f,
            ngpQrs = 18,
            ngpPt = 5,
            wQrs = 0.2f,
            tc = 0.68f,
            minR = 0f,
        )
        val DOG = SpeciesParams(
            waveletQrsLim = 0.006f,
            waveletPtLim = 0.01f,
            scaleQrs = 0.0025f,
            scalePt = 0.02f,
            ngpQrs = 3,
            ngpPt = 5,
            wQrs = 0.2f,
            tc = 0.5f,
            minR = 0f,
        )
        /**
         * CAT differs from DOG only in tc.
         */
        val CAT = SpeciesParams(
            waveletQrsLim = 0.006f,
            waveletPtLim = 0.01f,
            scaleQrs = 0.0025f,
            scalePt = 0.02f,
            ngpQrs = 3,
            ngpPt = 5,
            wQrs = 0.2f,
            tc = 0.38f,
            minR = 0f,
        )
        /**
         * HORSE is the only preset with a nonzero minR, and it has the widest wQrs.
         */
        val HORSE = SpeciesParams(
            waveletQrsLim = 0.006f,
            waveletPtLim = 0.01f,
            scaleQrs = 0.0025f,
            scalePt = 0.02f,
            ngpQrs = 3,
            ngpPt = 5,
            wQrs = 0.6f,
            tc = 0.6f,
            minR = 0.2f,
        )
        /**
         * RODENT differs from DOG only in wQrs.
         */
        val RODENT = SpeciesParams(
            waveletQrsLim = 0.006f,
            waveletPtLim = 0.01f,
            scaleQrs = 0.0025f,
            scalePt = 0.02f,
            ngpQrs = 3,
            ngpPt = 5,
            wQrs = 0.1f,
            tc = 0.5f,
            minR = 0f,
        )
    }
}
