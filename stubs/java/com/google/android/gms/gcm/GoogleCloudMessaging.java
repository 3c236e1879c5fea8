/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push): hands out registration ids and
 * tells the type of a received push intent. No messaging service stands behind it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The same id for the same app and senders. */
	public String register(String... senderIds) throws IOException {
		String key = packageName + ":" + TextUtils.join(",", senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	/** The intent's message_type extra; a plain message when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
