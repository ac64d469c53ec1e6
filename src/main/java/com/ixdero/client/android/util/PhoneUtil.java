/*
 * Reports whether the audio system is in in-call mode, which signals an active phone call.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.media.AudioManager;

public class PhoneUtil {
	public static boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}
}
