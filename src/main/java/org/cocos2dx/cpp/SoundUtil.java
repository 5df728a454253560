/*
 * Vibrates the device once for 700 ms through the system vibrator service obtained from
 * AppActivity's context, logging each call.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class SoundUtil {
	public static void vibrate ()
	{
		Vibrator vibrator = (Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		Log.e("Kestrel","do vibrate");
		vibrator.vibrate(700); // Vibration Time In Milliseconds
	}
}
