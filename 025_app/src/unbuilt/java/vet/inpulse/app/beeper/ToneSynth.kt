package vet.inpulse.app.beeper

object ToneSynth {

    const val SAMPLE_RATE = 44100.0

    fun render(
        frequency: Double,
        durationMs: Int,
        params: ToneParams = ToneParams.tuned(),
    ): FloatArray {
        val voice = ToneVoice(SAMPLE_RATE, params)
        voice.noteOn(frequency, durationMs)
        voice.pollCommands() // Consume trigger so isActive() returns true.

        // Allow the amp envelope to fully decay after the release.
        val noteOffSample = ((durationMs / 1000.0) * SAMPLE_RATE).toInt().coerceAtLeast(1)
        // For example, 100 ms gives 4410 + 88200 = 92610 samples.
        val maxLength = noteOffSample + (SAMPLE_RATE * 2.0).toInt() // note-off + 2s tail
        val buffer = FloatArray(maxLength)

        var i = 0
        while (i < maxLength) {
            buffer[i] = voice.nextSample().toFloat()
            i++

            if (i > noteOffSample && !voice.isActive()) {
                break
            }
        }

        // The buffer is trimmed to the rendered length only when the voice finished before the
        // two-second tail ran out.
        return if (i == buffer.size) buffer else buffer.copyOf(i)
    }
}
