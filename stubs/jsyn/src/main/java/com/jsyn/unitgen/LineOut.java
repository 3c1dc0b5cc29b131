package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/** The stereo audio sink: two input parts, left (0) and right (1). */
public class LineOut extends UnitGenerator {
    private final UnitInputPort input = new UnitInputPort(2, "Input");

    public UnitInputPort getInput() {
        return input;
    }
}
