/*
 * Starts ChatHeadService and finishes at once, so the launcher entry leaves no screen open and the
 * service carries on by itself.
 */
package com.dalvitro.easylauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: starts ChatHeadService and closes.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, ChatHeadService.class));
		finish();
	}
}
