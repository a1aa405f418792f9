package com.quarovio.shared.anrwatcher;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reports an ANR: its cause chain holds one link per reported thread, main thread first, each with
 * that thread's stack trace.
 */
public class ANRError extends Error {
    public final long duration;

    private ANRError(ThreadTrace threads, long duration) {
        super("Application Not Responding for at least " + duration + " ms.", threads);
        this.duration = duration;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    /**
     * The main thread and every thread whose name starts with the prefix (all of them for ""); a
     * thread without a stack trace only when logThreadsWithoutStackTrace is set.
     */
    public static ANRError create(long duration, String threadNamePrefix, boolean logThreadsWithoutStackTrace) {
        Thread main = Looper.getMainLooper().getThread();
        List<Thread> threads = new ArrayList<>();
        List<StackTraceElement[]> traces = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread != main && thread.getName().startsWith(threadNamePrefix)
                    && (logThreadsWithoutStackTrace || entry.getValue().length > 0)) {
                threads.add(thread);
                traces.add(entry.getValue());
            }
        }
        ThreadTrace chain = null;
        for (int i = threads.size() - 1; i >= 0; i--) {
            chain = new ThreadTrace(threads.get(i), traces.get(i), chain);
        }
        return new ANRError(new ThreadTrace(main, main.getStackTrace(), chain), duration);
    }

    /** The main thread alone. */
    public static ANRError create(long duration) {
        Thread main = Looper.getMainLooper().getThread();
        return new ANRError(new ThreadTrace(main, main.getStackTrace(), null), duration);
    }

    private static final class ThreadTrace extends Throwable {
        ThreadTrace(Thread thread, StackTraceElement[] trace, ThreadTrace next) {
            super(thread.getName() + " (state = " + thread.getState() + ")", next);
            setStackTrace(trace);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }
}
