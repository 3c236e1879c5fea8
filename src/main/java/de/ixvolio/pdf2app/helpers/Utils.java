/*
 * Static helpers for an empty-string check, Base64 decoding and network state.
 */
package de.ixvolio.pdf2app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

public class Utils
{
	/**
	 * True for null and for a zero-length string; a string of spaces counts as non-empty.
	 */
	public static boolean isNullOrEmpty(String str)
	{
		if (str == null || str.isEmpty()) return true;
		return false;
	}

	private static byte[] decode(String base64)
	{
		return (Base64.decode(base64, Base64.DEFAULT));
	}

	private static byte[] decode(byte[] base64)
	{
		return (Base64.decode(base64, Base64.DEFAULT));
	}

	public static boolean isOnline(Context con)
	{
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null and the result is false; a network that is still
		// connecting already counts as online.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}
}
