// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here:
// it logs each message sent to the game's scripts, so that a run shows what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
