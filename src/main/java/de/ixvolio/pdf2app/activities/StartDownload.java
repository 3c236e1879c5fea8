/*
 * Forwards the "type" extra of its launch intent to DownloaderService, using DOWNLOAD when the
 * extra is absent, then finishes at once without showing a layout.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StartDownload extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("DEBUG", "PUSH start download!");
		// NONE is kept only when getIntent returns null.
		int type = DownloaderService.NONE;
		if (getIntent() != null) {
			type = getIntent().getIntExtra("type", DownloaderService.DOWNLOAD);
		}
		final Intent intent1 = new Intent(this,
				DownloaderService.class);
		intent1.putExtra("type", type);
		startService(intent1);
		finish();
	}
}
