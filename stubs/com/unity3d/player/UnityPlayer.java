// Stand-in for Unity's player, which no registry serves: only the field that the service reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's running activity, or null while the game is not running. */
    public static Activity currentActivity;
}
