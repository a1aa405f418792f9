/*
 * Pairs a list of counter metrics with a list of timer metrics, rejecting null for either. The
 * lists are kept by reference as given, so later changes to them show through the getters.
 */
package com.moloco.sdk.acm.http;

import com.moloco.sdk.Metrics;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class MetricsSnapshot {
    @NotNull
    public final List<Metrics.Count> counts;
    @NotNull
    public final List<Metrics.Timer> timers;

    public MetricsSnapshot(@NotNull List<Metrics.Count> counts, @NotNull List<Metrics.Timer> timers) {
        Intrinsics.checkNotNullParameter(counts, "counts");
        Intrinsics.checkNotNullParameter(timers, "timers");
        this.counts = counts;
        this.timers = timers;
    }

    @NotNull
    public final List<Metrics.Count> getCounts() {
        return this.counts;
    }

    @NotNull
    public final List<Metrics.Timer> getTimers() {
        return this.timers;
    }
}
