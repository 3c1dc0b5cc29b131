package com.jsyn.ports;

/** An input port with a fixed number of parts (channels). */
public class UnitInputPort {
    private final int numParts;
    private final String name;

    public UnitInputPort(int numParts, String name) {
        this.numParts = numParts;
        this.name = name;
    }

    public int getNumParts() {
        return numParts;
    }

    public String getName() {
        return name;
    }
}
