package de.ixvolio.wintech;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * Receives a push message and hands it to GcmIntentService, holding a partial wake lock so the
 * device stays awake until the service calls completeWakefulIntent with the same intent.
 */
public class GcmBroadcastWakefulReceiver extends BroadcastReceiver {
	/**
	 * Key of the int extra that ties the service's intent to its wake lock.
	 */
	private static final String EXTRA_WAKE_LOCK_ID = "de.ixvolio.wintech.wakelockid";

	/**
	 * The longest a wake lock is held if the service never completes, in milliseconds.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("DEBUG", "PUSH received");
		intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));

		synchronized (activeWakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(intent) == null) {
				return;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GcmBroadcastWakefulReceiver");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT);
			activeWakeLocks.put(id, wakeLock);
		}
	}

	/**
	 * Releases the wake lock taken for the intent in onReceive. Intents without one are ignored.
	 */
	public static void completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return;
		}
		synchronized (activeWakeLocks) {
			PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
			if (wakeLock != null) {
				wakeLock.release();
				activeWakeLocks.remove(id);
			}
		}
	}
}
