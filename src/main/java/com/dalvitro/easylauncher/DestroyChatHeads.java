package com.dalvitro.easylauncher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that ChatHeadService stops when the chat head is closed, tapped or released.
 */
public class DestroyChatHeads extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
