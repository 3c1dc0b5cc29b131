package com.jsyn.unitgen;

import com.jsyn.ports.UnitOutputPort;

/** A unit with one output. */
public interface UnitSource {
    UnitOutputPort getOutput();
}
