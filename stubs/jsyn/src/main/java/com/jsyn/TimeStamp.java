package com.jsyn;

/** A point on the synthesizer's clock, in seconds. */
public class TimeStamp {
    private final double time;

    public TimeStamp(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    public TimeStamp makeRelative(double delta) {
        return new TimeStamp(time + delta);
    }
}
