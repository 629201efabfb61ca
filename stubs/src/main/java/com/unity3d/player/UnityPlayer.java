// Stand-in for the Unity engine's player class, which ships only with the Unity editor. It keeps
// the activity that Unity runs in and, in place of calling the game's C# code, each message sent to
// it, in order, so that the example and the tests can read and wait for them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	// Each message as "gameObject/method/message".
	public static final List<String> m_messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		m_messages.add(gameObject + "/" + method + "/" + message);
	}
}
