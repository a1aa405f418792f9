// Stand-in for the Unity player of the host engine: only the current activity, which the Unity
// game (or whoever plays its part) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
