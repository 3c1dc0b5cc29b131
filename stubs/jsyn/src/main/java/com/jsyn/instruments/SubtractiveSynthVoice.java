package com.jsyn.instruments;

import com.jsyn.TimeStamp;
import com.jsyn.ports.UnitOutputPort;
import com.jsyn.unitgen.UnitGenerator;
import com.jsyn.unitgen.UnitSource;

/**
 * A voice that is on between a note-on and the following note-off; it keeps the note's frequency
 * and amplitude and the times of both.
 */
public class SubtractiveSynthVoice extends UnitGenerator implements UnitSource {
    private final UnitOutputPort output = new UnitOutputPort(1);
    private int preset;
    private double frequency;
    private double amplitude;
    private TimeStamp noteOnTime;
    private TimeStamp noteOffTime;

    @Override
    public UnitOutputPort getOutput() {
        return output;
    }

    /**
     * This only stores the index, unlike JSyn's voice, which loads that preset's settings.
     */
    public void usePreset(int presetIndex) {
        this.preset = presetIndex;
    }

    public int getPreset() {
        return preset;
    }

    public synchronized void noteOn(double frequency, double amplitude, TimeStamp timeStamp) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.noteOnTime = timeStamp;
        this.noteOffTime = null;
    }

    public synchronized void noteOff(TimeStamp timeStamp) {
        this.noteOffTime = timeStamp;
    }

    /** True when the note is on at the given time of the synthesizer's clock. */
    public synchronized boolean isOn(double time) {
        return noteOnTime != null && time >= noteOnTime.getTime()
                && (noteOffTime == null || time < noteOffTime.getTime());
    }

    public synchronized double getFrequency() {
        return frequency;
    }

    public synchronized double getAmplitude() {
        return amplitude;
    }
}
