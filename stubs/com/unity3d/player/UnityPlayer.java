/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity's engine is not rebuilt here).
 * Only the two members the plugins use. UnitySendMessage logs each call and keeps it, so a run
 * can read what the game's scripts would have received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage call, in order, as "gameObject.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        Log.d("Unity", "UnitySendMessage " + call);
        synchronized (messages) {
            messages.add(call);
        }
    }
}
