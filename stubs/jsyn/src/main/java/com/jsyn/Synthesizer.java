package com.jsyn;

import com.jsyn.unitgen.UnitGenerator;

/**
 * The calls of JSyn's synthesizer that the app makes: adding, starting and removing units, and
 * reading the synthesizer's clock.
 */
public interface Synthesizer {
    void add(UnitGenerator unit);

    void remove(UnitGenerator unit);

    void start();

    void stop();

    boolean isRunning();

    void startUnit(UnitGenerator unit);

    void stopUnit(UnitGenerator unit);

    double getCurrentTime();

    TimeStamp createTimeStamp();
}
