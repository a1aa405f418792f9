package util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity in front, as the SDK or a game last set it; held weakly so that it is not kept
 * alive.
 */
public final class ActivityHolder {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityHolder() {
    }

    public static Activity get() {
        return current.get();
    }

    public static void set(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
