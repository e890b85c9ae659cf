// Stand-in for the Unity engine's UnityPlayer: logs each message that the game's scripts would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i(TAG, obj + "." + method + "(" + message + ")");
	}
}
