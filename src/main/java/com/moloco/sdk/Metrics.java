package com.moloco.sdk;

/**
 * The kinds of metric that a snapshot holds.
 */
public final class Metrics {
    private Metrics() {
    }

    /** A counted metric. */
    public static final class Count {
    }

    /** A timed metric. */
    public static final class Timer {
    }
}
