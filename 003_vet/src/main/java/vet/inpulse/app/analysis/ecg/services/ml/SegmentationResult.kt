/*
 * Describes how an ECG segmentation run ends: either a success holding the complex signal,
 * per-wave model output arrays, segments and a start padding count, or an error.
 */
package vet.inpulse.app.analysis.ecg.services.ml

sealed interface SegmentationResult {
    /**
     * The generated equals and hashCode compare the FloatArray fields by reference, not by their
     * contents.
     */
    data class Success(
        val complex: FloatArray,
        val modelOutput: Map<EcgSegmentationModel.Wave, FloatArray>,
        val segments: EcgSegmentationModel.Segments,
        val padStart: Int,
    ) : SegmentationResult

    sealed interface Error : SegmentationResult {
        /**
         * The error cases report a sample limit or wrap the thrown cause.
         */
        data class SignalTooShort(val numMinSamples: Int) : Error
        data class SignalTooLong(val numMaxSamples: Int) : Error
        data class Failed(val cause: Throwable) : Error
    }
}
