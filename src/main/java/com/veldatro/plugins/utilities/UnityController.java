/*
 * Forwards one string to a named method on a Unity game object through
 * UnityPlayer.UnitySendMessage.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

public class UnityController {

	public static void sendMessageToUnity(String gameObject, String methodName, String message) {
		UnityPlayer.UnitySendMessage(gameObject, methodName, message);
	}
}
