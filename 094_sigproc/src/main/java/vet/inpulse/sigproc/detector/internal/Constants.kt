/*
 * Holds the detector's fixed tuning values as compile-time constants; the peak-averaging routine
 * in ArrayOps reads its window count, discard count and fallback value from here.
 */
package vet.inpulse.sigproc.detector.internal

// ---------------------------------------------------------------------------
// Detection constants
// ---------------------------------------------------------------------------
object Constants {
    const val MIN_AV = 0.001f
    const val MAX_AV = 200f
    /**
     * Each RR time is 60 divided by the named rate, e.g. 60/300 = 0.2.
     */
    const val RR_TIME_300_BPM = 0.2f
    const val RR_TIME_200_BPM = 0.3f
    const val RR_TIME_150_BPM = 0.4f
    /**
     * _maxAverageVal returns this when no window maximum falls between its bounds.
     */
    const val DEFINE_MAX_QRS = 0.15f
    const val NUMBER_OF_PEAKS = 100
    /**
     * Also sizes the kept-maxima buffer: with 15 passing maxima, the 10 largest are dropped and 5
     * are averaged.
     */
    const val NUMBER_OF_PEAKS_TO_IGNORE = 10
    const val THRESHOLD_ARRAY_SIZE = 10
    const val THRESHOLD = 0.3f
    const val UP_T = 2
    const val DOWN_T = 2
    const val LLV = 10
    const val SIZE_W_AVERAGE = 5
    const val WR_IQRSC = 0.050f
    const val WR_FQRSC = 0.060f
    const val WFQRS_TC = 0.100f
    const val WT_TIC = 0.070f
    const val WT_TFC = 0.060f
    const val WIQRS_PC = 0.070f
    const val WP_IPC = 0.060f
    const val WP_FPC = 0.050f
    const val WR_SC = 0.030f
    const val K_IQRS_PCTE = 0.020f
    const val WINDOW_PQRS_CTE = 0.130f
    const val TIMES_INTERVAL_WINDOW_P = 2
    const val TIMES_INTERVAL_WINDOW_T = 2
    const val W_DETEC = 0.08f
    const val WAVE_CONST = 0.1592 // 0.1592 = 1/(2*pi)
    const val AVERAGE_SIZE = 0.02f
    const val SIZE_WAVE = 650
}
