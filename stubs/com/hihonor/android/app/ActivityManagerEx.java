// Stand-in for the device framework's ActivityManagerEx (on the maker's phones it opens another
// app's page in one step): here it starts the intent through the context.
package com.hihonor.android.app;

import android.content.Context;
import android.content.Intent;

public final class ActivityManagerEx {
    private ActivityManagerEx() {
    }

    public static void startActivityOneStep(Context context, Intent intent, int requestCode) {
        context.startActivity(intent);
    }
}
