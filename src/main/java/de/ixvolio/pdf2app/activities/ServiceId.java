/*
 * Once started, broadcasts the application ID from GlobalConfig every ten seconds, the first time
 * one second after onStart, on the same action its receiver listens to. Its own broadcasts carry
 * the OWN_UPDATE extra and are ignored. The first broadcast on that action without the extra
 * unregisters the receiver, cancels the pending runnable and stops the service.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import de.ixvolio.pdf2app.config.GlobalConfig;

public class ServiceId extends Service {
	private static final long UPDATE_TIME = 10 * 1000;
	private static final String OWN_UPDATE = "own update";

	/** Handler to post updates to the ui-thread. */
	private final Handler handler = new Handler();

	private int id;
	Intent intent;
	
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		// This one intent is reused for every broadcast; its extras are overwritten each time.
		intent = new Intent("com.example.pdfapp");
		// marks the service's own updates, which its receiver hears too
		intent.putExtra(OWN_UPDATE, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// runnable for updates
		handler.removeCallbacks(sendUpdatesToUI);
		// Post the first callback for updating the UI.
		handler.postDelayed(sendUpdatesToUI, 1 * 1000);
		registerReceiver(broadcastReceiver,
				new IntentFilter("com.example.pdfapp"));
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Without this check the service would stop on its own first broadcast.
			if (intent.getBooleanExtra(OWN_UPDATE, false))
				return;
			ServiceId.this.unregisterReceiver(broadcastReceiver);
			ServiceId.this.handler.removeCallbacks(sendUpdatesToUI);
			stopSelf();
		}
	};

	private Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {

			broadcastApplicationId();
			// reset timer
			handler.postDelayed(this, UPDATE_TIME);
		}
	};

	/**
	 * broadcasts the application id and package
	 */
	private void broadcastApplicationId() {
		id = GlobalConfig.getApplicationID();
		intent.putExtra("application_id", id);
		intent.putExtra("package", "com.example.pdfapp");
		sendBroadcast(intent);
	}


}
