// Stand-in for the Unity engine: a message sent to the game is logged under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Real Unity delivers the message to the named GameObject's method; here nothing reaches a
		// game.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
