package com.jsyn.unitgen;

import com.jsyn.Synthesizer;

/** Base of every unit: remembers the synthesizer it was added to. */
public abstract class UnitGenerator {
    private Synthesizer synthesizer;

    public Synthesizer getSynthesizer() {
        return synthesizer;
    }

    public void setSynthesizer(Synthesizer synthesizer) {
        this.synthesizer = synthesizer;
    }
}
