package vet.inpulse.krafiks

/**
 * How a [Waveform] lays its samples out along x.
 */
enum class WaveformDrawMode {
    /**
     * Samples stay at their buffer index; new samples overwrite the oldest ones, leaving a gap of
     * [Waveform.cursorSize] samples ahead of the write position.
     */
    WIPE,

    /**
     * The newest sample is drawn at x = 0 and older samples move to higher x.
     */
    SCROLL,

    /**
     * The whole buffer is drawn once as recorded data, sample index as x.
     */
    STATIC,
}
