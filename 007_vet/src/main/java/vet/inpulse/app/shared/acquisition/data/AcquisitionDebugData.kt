/*
 * Holds optional acquisition diagnostics: transfer rates, sampling rate and lost-sample counts for
 * ECG, PPG, NIBP and capno, each nullable.
 */
package vet.inpulse.app.shared.acquisition.data

data class AcquisitionDebugData(
    val uploadRate: Long?,
    val downloadRate: Long?,
    val samplingRate: Float?,
    val lostEcgSamples: Int? = null,
    val lostPpgSamples: Int? = null,
    val lostNibpSamples: Int? = null,
    val lostCapnoSamples: Int? = null,
) {
    companion object {
        /**
         * Instance with every field null; as a data class, it equals any other all-null instance.
         */
        val empty = AcquisitionDebugData(
            uploadRate = null,
            downloadRate = null,
            samplingRate = null,
            lostEcgSamples = null,
            lostPpgSamples = null,
            lostNibpSamples = null,
            lostCapnoSamples = null,
        )
    }
}
