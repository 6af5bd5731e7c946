// Stand-in for the game activity of Firebase's Unity SDK, which no registry serves.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As Unity's player does when the game starts.
        UnityPlayer.currentActivity = this;
    }
}
