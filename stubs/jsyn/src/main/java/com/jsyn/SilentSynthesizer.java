/*
 * The clock runs from construction or from a start that found it stopped, and keeps running after
 * stop; startUnit accepts only added units.
 */
package com.jsyn;

import com.jsyn.unitgen.UnitGenerator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A synthesizer that keeps its units and its running state and measures time from its start, but
 * renders no audio.
 */
final class SilentSynthesizer implements Synthesizer {
    private final Set<UnitGenerator> units = new LinkedHashSet<>();
    private final Set<UnitGenerator> startedUnits = new LinkedHashSet<>();
    private long startNanos = System.nanoTime();
    private boolean running;

    @Override
    public synchronized void add(UnitGenerator unit) {
        units.add(unit);
        unit.setSynthesizer(this);
    }

    @Override
    public synchronized void remove(UnitGenerator unit) {
        units.remove(unit);
        startedUnits.remove(unit);
        unit.setSynthesizer(null);
    }

    @Override
    public synchronized void start() {
        if (!running) {
            startNanos = System.nanoTime();
            running = true;
        }
    }

    @Override
    public synchronized void stop() {
        running = false;
        startedUnits.clear();
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void startUnit(UnitGenerator unit) {
        if (!units.contains(unit)) throw new IllegalStateException("Unit was not added to this synthesizer");
        startedUnits.add(unit);
    }

    @Override
    public synchronized void stopUnit(UnitGenerator unit) {
        startedUnits.remove(unit);
    }

    @Override
    public double getCurrentTime() {
        return (System.nanoTime() - startNanos) / 1e9;
    }

    @Override
    public TimeStamp createTimeStamp() {
        return new TimeStamp(getCurrentTime());
    }
}
