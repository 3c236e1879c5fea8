package de.ixvolio.wintech;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's part of Context.removeStickyBroadcast, which Robolectric leaves
 * undone: as the system does, the sticky broadcast kept for the intent's action is dropped when it
 * filter-equals the given intent, so receivers registered later no longer get it. The drop waits
 * for the main looper's next turn, since Robolectric hands sticky broadcasts to a new receiver
 * while it still walks through them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyBroadcastRemoval extends ShadowContextImpl {

	@Implementation
	protected void removeStickyBroadcast(final Intent intent) {
		final Map<String, Intent> sticky = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent kept = sticky.get(intent.getAction());
				if (kept != null && kept.filterEquals(intent)) {
					sticky.remove(intent.getAction());
				}
			}
		});
	}
}
