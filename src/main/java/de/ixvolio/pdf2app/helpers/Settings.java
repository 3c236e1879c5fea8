/*
 * Stores per-user email addresses and GCM registration data in one private SharedPreferences file.
 * Each setter writes one key and commits before returning. Each getter reads the same key with a
 * fixed default, so a read before any write returns that default. The class holds no fields of its
 * own, so any instance reads and writes the same stored values.
 */
package de.ixvolio.pdf2app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private static final String SETTINGS_PREF = "pdf2app.settings";
	private static final String ADDRESS_0 = "pdf2app.address1";
	private static final String ADDRESS_1 = "pdf2app.address2";
	private static final String ADDRESS_2 = "pdf2app.address3";
	private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
	private static final String GCM_REGISTARTION_EXPIRATION_TIME = "gcm_registration_expiration_time";
	private static final String GCM_APP_VERSION = "app_version";
	private static final String GCM_LAST_RETRY_TIME_MS = "gcmRetryTime";

	/**
	 * Each user has three address slots, one per EMAIL_ADDRESS row, and any other value falls back
	 * to the first slot.
	 */
	public void setEmailAddressForUser(final Context ctx, final String user, final String adress,
			final EMAIL_ADDRESS item) {
		SharedPreferences sharedPref = getSharedPref(ctx);
		SharedPreferences.Editor edit = sharedPref.edit();
		String BASE;
		switch (item) {
		case FIRST_ROW:
			BASE = ADDRESS_0;
			break;
		case SECOND_ROW:
			BASE = ADDRESS_1;
			break;
		case THIRD_ROW:
			BASE = ADDRESS_2;
			break;
		default:
			BASE = ADDRESS_0;
			break;
		}
		// The key joins the user and the slot key, so user "u1" with SECOND_ROW stores under
		// "u1:pdf2app.address2".
		edit.putString(user + ":" + BASE, adress);
		// commit writes synchronously, so the value is on disk when the method returns, but the
		// caller blocks while it writes.
		edit.commit();
	}

	public String getEmailAddressForUser(final Context ctx, final String user, final EMAIL_ADDRESS item) {
		SharedPreferences sharedPref = getSharedPref(ctx);
		String BASE;
		switch (item) {
		case FIRST_ROW:
			BASE = ADDRESS_0;
			break;
		case SECOND_ROW:
			BASE = ADDRESS_1;
			break;
		case THIRD_ROW:
			BASE = ADDRESS_2;
			break;
		default:
			BASE = ADDRESS_0;
			break;
		}
		// The key is built exactly as in the setter; an unset slot returns an empty string.
		return sharedPref.getString(user + ":" + BASE, "");
	}

	private static SharedPreferences getSharedPref(final Context ctx) {
		// Every accessor goes through this one file name in MODE_PRIVATE, so all keys share one
		// preferences store.
		return ctx.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
	}

	public void setGCMRegistrationId(final Context context, final String registrationId) {
		SharedPreferences sharedPref = getSharedPref(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(GCM_REGISTRATION_ID, registrationId);
		edit.commit();
	}

	public String getGCMRegistationId(final Context context) {
		return getSharedPref(context).getString(GCM_REGISTRATION_ID, "");
	}

	public long getGCMRegistrationExpirationTime(final Context context) {
		// An unset expiration reads as the current time rather than zero.
		return getSharedPref(context).getLong(GCM_REGISTARTION_EXPIRATION_TIME,
				System.currentTimeMillis());
	}

	public void setGCMRegistrationExpirationTime(final Context context, final long expirationTime) {
		final SharedPreferences sharedPref = getSharedPref(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putLong(GCM_REGISTARTION_EXPIRATION_TIME, expirationTime);
		edit.commit();
	}

	public int getGCMRegistrationAppVersion(final Context context) {
		final SharedPreferences sharedPref = getSharedPref(context);
		// Integer.MIN_VALUE is returned when no version has been stored.
		return sharedPref.getInt(GCM_APP_VERSION, Integer.MIN_VALUE);
	}

	public void setGCMRegistrationAppVersion(final Context context, final int appVersion) {
		final SharedPreferences sharedPref = getSharedPref(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt(GCM_APP_VERSION, appVersion);
		edit.commit();
	}

	public long getLastGCMRetryTime(final Context context) {
		final SharedPreferences sharedPref = getSharedPref(context);
		// An unset retry time reads as 30000 ms.
		return sharedPref.getLong(GCM_LAST_RETRY_TIME_MS, 30000);

	}

	/**
	 * Writes the same key that getLastGCMRetryTime reads.
	 */
	public void setGCMRetryTime(final Context context, final long value) {
		final SharedPreferences sharedPref = getSharedPref(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putLong(GCM_LAST_RETRY_TIME_MS, value);
		edit.commit();

	}
}
