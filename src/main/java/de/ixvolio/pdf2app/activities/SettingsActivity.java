/*
 * Shows checkboxes for push and auto sync and a restore button. Each checkbox's state is saved at
 * once in the private "coverflow" preferences under "push" or "sync" plus the application ID. A
 * dialog then offers to restart the app or to undo the change. Restore starts DownloaderService
 * with RESTORE_STATE and closes the screen when online; offline, a dialog leads to the wireless
 * settings.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.helpers.Utils;
import de.ixvolio.wintech.R;

public class SettingsActivity extends Activity {

	private Button restore;
	private CheckBox box;
	private CheckBox autoSync;
	private DownloaderService downloader;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.setContentView(R.layout.settings_view);
		// Keys include the application ID, e.g. ID 5 gives "push5" and "sync5", so each
		// application keeps its own settings in this file.
		final SharedPreferences prefs = this.getSharedPreferences("coverflow",
				Context.MODE_PRIVATE);
		this.restore = (Button) this.findViewById(R.id.restore);
		this.box = (CheckBox) this.findViewById(R.id.check_box_settings);
		this.autoSync = (CheckBox) this
				.findViewById(R.id.auto_sync_checkbox_settings);
		// Both branches save the new checked state with commit, which writes synchronously before
		// the dialog opens, so the stored value matches the box after each click.
		this.box.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Is the view now checked?
				if (SettingsActivity.this.box.isChecked()) {
					// boolean value needs to be saved in a KeyValue tree
					prefs
							.edit()
							.putBoolean(
									"push" + GlobalConfig.getApplicationID(),
									SettingsActivity.this.box.isChecked())
							.commit();
					SettingsActivity.this.showDialog(box, box.isChecked());


				} else {
					prefs
							.edit()
							.putBoolean(
									"push" + GlobalConfig.getApplicationID(),
									SettingsActivity.this.box.isChecked())
							.commit();
					SettingsActivity.this.showDialog(box, box.isChecked());
				}
			}
		});
		// Same pattern as the push box, under the "sync" key.
		this.autoSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Is the view now checked?
				if (SettingsActivity.this.autoSync.isChecked()) {
					// boolean value needs to be saved in a KeyValue tree
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(
							"sync" + GlobalConfig.getApplicationID(),
							SettingsActivity.this.autoSync.isChecked())
							.commit();
				SettingsActivity.this.showDialog(autoSync, autoSync.isChecked());

				} else {
					// boolean value needs to be saved in a KeyValue tree
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(
							"sync" + GlobalConfig.getApplicationID(),
							SettingsActivity.this.autoSync.isChecked())
							.commit();
					SettingsActivity.this.showDialog(autoSync, autoSync.isChecked());
				}
			}
		});

		this.restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (Utils.isOnline(getApplicationContext())) {
					final Intent mServiceIntent = new Intent(SettingsActivity.this,DownloaderService.class);
					mServiceIntent.putExtra("type", DownloaderService.RESTORE_STATE);
							// The service gets a "type" extra of RESTORE_STATE, and this screen
							// closes right after starting it.
							final Intent mServiceIntent2 = new Intent(SettingsActivity.this, DownloaderService.class);
							mServiceIntent2.putExtra("type", DownloaderService.RESTORE_STATE);
							SettingsActivity.this.startService(mServiceIntent2);
							SettingsActivity.this.finish();
				} else {
					SettingsActivity.this.showOfflineDialog();
				}
			}
		});
		// Unsaved keys default to true. Setting the state after the listeners are attached does
		// not fire them, since setChecked does not trigger an OnClickListener, so loading shows no
		// dialog.
		this.box.setChecked(prefs.getBoolean(
				"push" + GlobalConfig.getApplicationID(), true));
		this.autoSync.setChecked(prefs.getBoolean(
				"sync" + GlobalConfig.getApplicationID(), true));

	}

	/**
	 * OK keeps the saved value and relaunches the app's launch intent with CLEAR_TOP. Cancel
	 * writes the opposite value back and flips the box, so both the preference and the screen
	 * return to the state before the click.
	 */
	private void showDialog(final CheckBox changed, final boolean isChecked) {
		final SharedPreferences prefs = getSharedPreferences(
				"coverflow", Context.MODE_PRIVATE);
		final AlertDialog.Builder bldr = new AlertDialog.Builder(
				this);
		bldr.setTitle("Warning");
		bldr.setMessage(getResources().getString(R.string.restart_app));
		// Yes-Button
		bldr.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				final Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				dialog.dismiss();
			}
		});
		bldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// The key is picked by comparing the box reference: the push box gives "push", any
				// other box gives "sync".
				prefs.edit().putBoolean((changed == box ? "push" : "sync") + GlobalConfig.getApplicationID(), !isChecked).commit();
				changed.setChecked(!isChecked);
				dialog.dismiss();
			}
		});

		final AlertDialog d = bldr.create();
		d.show();
	}
	
	/**
	 * Offers only one button, which closes the dialog and opens the system wireless settings.
	 */
	private void showOfflineDialog(){
		Log.d("DEBUG","offline dialog shown!");

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getApplicationContext().getResources().getString(R.string.error));
		alertDialogBuilder.setMessage(getApplicationContext().getResources().getString(R.string.no_internet_con));
		alertDialogBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				SettingsActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		final AlertDialog dial = alertDialogBuilder.create();
		dial.show();

	}
}
