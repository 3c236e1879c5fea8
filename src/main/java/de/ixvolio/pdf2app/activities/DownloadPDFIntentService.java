/*
 * IntentService whose worker-thread handler, onHandleIntent, has an empty body, so each delivered
 * intent triggers no action.
 */
package de.ixvolio.pdf2app.activities;

import android.app.IntentService;
import android.content.Intent;

public class DownloadPDFIntentService extends IntentService {

	public DownloadPDFIntentService() {
		super("DownloadPDFIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
