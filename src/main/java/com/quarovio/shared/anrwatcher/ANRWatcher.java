/*
 * Runs as a single watchdog instance that is created by initialize, tuned through chained setters
 * and reconfigure, and stopped when shutdown clears the static reference the loop polls. The UI
 * thread is reached through whichever Activity is current, and the holder is checked before
 * Unity's player. A relaunch it triggers carries a timestamp extra, which the next process's
 * constructor reads to enforce the restart cooldown.
 */
package com.quarovio.shared.anrwatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import util.ActivityHolder;
import util.Logger;

/**
 * Watchdog thread. About once a second it posts update() to the UI thread, which resets the
 * counter. If the UI thread leaves the counter growing past timeoutSeconds, the watcher reports an
 * ANRError, may relaunch the app and then ends the process.
 */
public class ANRWatcher extends Thread {
  /**
   * This is non-null from initialize until shutdown, and run keeps looping only while it is set.
   */
  private static ANRWatcher instance = null;
  private static final Logger logger = new Logger("ANRWatcher");

  /**
   * This stays 0 when the launching intent lacks the extra. The cooldown check then compares
   * against the epoch, so it always allows a restart.
   */
  private long restartedAt;
  private boolean logThreadsWithoutStackTrace = false;
  private boolean ignoreDebugger = false;

  /**
   * The threshold in milliseconds is timeoutSeconds * 1000, so the default of 20 trips once the
   * counter exceeds 20000.
   */
  private int timeoutSeconds = 20;
  private int restartCooldownSeconds = 300;

  /**
   * An empty string is the all-threads setting. Null selects the one-argument ANRError.create
   * overload instead.
   */
  private String threadNamePrefix = "";

  /**
   * Written by this thread and reset from the UI thread in update(), so it is volatile to keep
   * both sides seeing the latest value.
   */
  private volatile int millisSinceUpdate = 0;
  /**
   * Once set, the check never fires again for this watcher. That includes the debugger case, which
   * sets the flag before skipping.
   */
  private volatile boolean anrReported = false;

  private ANRWatcher() {
    logState("instantiated");

    try {
      // If no Activity is available, the resulting exception is caught below and restartedAt keeps
      // its default of 0.
      Activity activity = getCurrentActivity();
      restartedAt = activity.getIntent().getLongExtra("com.quarovio.shared.anrwatcher.RESTARTED_AT", 0);

      if (restartedAt != 0) {
        logger.info("Activity restarted at " + restartedAt);
      }
    } catch (Exception e) {
      logger.error("Error retrieving restartedAt", e);
    }
  }

  /**
   * This may return null when neither source has an Activity, and postToUiThread guards against
   * that.
   */
  private static Activity getCurrentActivity() {
    Activity ret = ActivityHolder.get();
    if (ret == null) {
      ret = UnityPlayer.currentActivity;
    }
    return ret;
  }

  private void logState(String message) {
    logger.info(message + " with " + timeoutSeconds + ", " + restartCooldownSeconds);
  }

  private void restartApp() {
    try {
      Context context = getCurrentActivity().getApplicationContext();

      // makeRestartActivityTask clears the existing task before relaunching the package's launcher
      // component. A missing launch intent throws here and is logged, and the caller exits the
      // process anyway.
      Intent restartIntent = Intent.makeRestartActivityTask(
        context.getPackageManager().getLaunchIntentForPackage(
            context.getPackageName()
        ).getComponent()
      );

      // The constructor of the relaunched process reads this timestamp back as restartedAt.
      restartIntent.putExtra("com.quarovio.shared.anrwatcher.RESTARTED_AT", System.currentTimeMillis());

      context.startActivity(restartIntent);
    } catch (Exception e) {
      logger.error("Error Restarting", e);
    }
  }

  private void postToUiThread(final Runnable runnable) {
    try {
      Activity activity = getCurrentActivity();
      if (activity == null) {
        logger.info("runOnUiThread has no currentActivity");
        return;
      }

      // The value is read before posting, so the log shows the lag at post time and not any reset
      // update makes once it runs.
      int currentMillisSinceUpdate = millisSinceUpdate;

      activity.runOnUiThread(runnable);

      String runInfo = "runOnUiThread millisSinceUpdate " + currentMillisSinceUpdate + ". currentyActivity is " + activity.getClass().getName();
      if (currentMillisSinceUpdate > 4000) {
        logger.info(runInfo);
      } else {
        logger.debug(runInfo);
      }
    } catch (Exception e) {
      logger.error("exception when running on UI thread", e);
    }
  }

  /**
   * This runs on the UI thread, and its reset is what keeps the watcher's counter below the
   * timeout.
   */
  private void update() {
    int currentMillisSinceUpdate = millisSinceUpdate;
    millisSinceUpdate = 0;

    String updateInfo = "update() after " + currentMillisSinceUpdate + " ms";
    if (currentMillisSinceUpdate > 4000) {
      logger.info(updateInfo);
    } else {
      logger.debug(updateInfo);
    }
  }

  public static ANRWatcher getInstance() {
    return instance;
  }

  public static void initialize() {
    if (instance != null) {
      throw new RuntimeException("Already initialized!");
    }

    // The constructor runs before the check-then-set completes, so a second call after shutdown
    // creates a fresh watcher.
    instance = new ANRWatcher();
    // Started once instance is set, since it loops until shutdown() clears instance.
    instance.start();
  }

  public void forceANR() {
    postToUiThread(new Runnable() {
      @Override
      public void run() {
        // Interrupts are swallowed, so this blocks the UI thread permanently and the watcher
        // eventually reports an ANR.
        while (true) {
          try {
            Thread.sleep(10000);
          } catch (InterruptedException e) {
            // ignored
          }
        }
      }
    });
  }

  /**
   * The new values are read on the loop's next threshold check and restart decision.
   */
  public void reconfigure(int timeoutSeconds, int restartCooldownSeconds) {
    this.timeoutSeconds = timeoutSeconds;
    this.restartCooldownSeconds = restartCooldownSeconds;

    logState("reconfigured");
  }

  @Override
  public void run() {
    setName("|ANRWatcher|");

    logger.info("Started");

    long lastTimeMillis = System.currentTimeMillis();

    try {
      while (instance != null && !isInterrupted()) {
        long timeMillis = System.currentTimeMillis();

        // The counter adds real elapsed time, not a fixed step. For example, with the UI thread
        // stuck and a 20 s timeout, about 1000 ms is added per iteration until it passes 20000.
        int elapsedMillis = (int)(timeMillis - lastTimeMillis);

        // A gap over 10 s means this thread itself was not running, so the accumulated lag is
        // discarded instead of being blamed on the UI thread.
        if (elapsedMillis > 10000) {
          logger.info("Suspended by OS for " + (elapsedMillis / 1000) + " s. Resetting update.");
          millisSinceUpdate = 0;
        } else {
          millisSinceUpdate += elapsedMillis;
        }

        postToUiThread(new Runnable() {
          @Override
          public void run() {
            ANRWatcher.this.update();
          }
        });

        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
          logger.warn("Interrupted: " + e.getMessage());
          return;
        }

        // The counter is read once, so the comparison and the reported duration use the same
        // value.
        int currentMillisSinceUpdate = millisSinceUpdate;
        if ((currentMillisSinceUpdate > (timeoutSeconds * 1000))  && !anrReported) {
          anrReported = true;

          if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            logger.warn("An ANR was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
            // continue skips the update at the end of the loop, so this keeps the next elapsed
            // time from covering two iterations.
            lastTimeMillis = timeMillis;
            continue;
          }

          logger.error("App not responding!");

          ANRError error;
          if (threadNamePrefix != null) {
            error = ANRError.create(currentMillisSinceUpdate, threadNamePrefix, logThreadsWithoutStackTrace);
          } else {
            error = ANRError.create(currentMillisSinceUpdate);
          }

          logger.error("ANRError", error);

          // For example, with restartedAt 100 s ago and a cooldown of 300, 100000 is not more than
          // 300000, so no relaunch is attempted and the process still exits.
          if ((timeMillis - restartedAt) > (restartCooldownSeconds * 1000)) {
            restartApp();
          } else {
            logger.info("Not restarting because last restart was not long ago");
          }

          logger.info("Exit");
          Runtime.getRuntime().exit(0);
          logger.info("Killing after exit");
          android.os.Process.killProcess(android.os.Process.myPid());
        }

        lastTimeMillis = timeMillis;
      }
    } catch (Throwable t) {
      logger.error("main loop crashed", t);
    }

    logger.info("ANRWatcher run() finished");
  }

  /**
   * Each setter returns this so calls can be chained after getInstance.
   */
  public @NonNull
  ANRWatcher setIgnoreDebugger(boolean ignoreDebugger) {
    this.ignoreDebugger = ignoreDebugger;
    return this;
  }

  public @NonNull
  ANRWatcher setLogThreadsWithoutStackTrace(final boolean value) {
    logThreadsWithoutStackTrace = value;
    return this;
  }

  public @NonNull
  ANRWatcher setReportAllThreads() {
    threadNamePrefix = "";
    return this;
  }

  public @NonNull
  ANRWatcher setReportMainThreadOnly() {
    threadNamePrefix = null;
    return this;
  }

  public @NonNull
  ANRWatcher setReportThreadNamePrefix(final @Nullable String threadNamePrefix) {
    // Passing null here means all threads, unlike setReportMainThreadOnly, which stores null
    // itself.
    this.threadNamePrefix = threadNamePrefix != null ? threadNamePrefix : "";
    return this;
  }

  public void shutdown() {
    logger.info("shutdown");

    // The running loop sees this at its next condition check, which comes after the current
    // one-second sleep at most.
    instance = null;
  }
}
