package de.ixvolio.pdf2app.activities;

import android.content.IntentFilter;
import android.content.pm.PackageManager;

public class Snippet {
	
	public static final String KEY_APP_ID = "application_id";
	public static final String KEY_PACKAGE = "package";
	public static final String EMAIL = "email";
	public static final String APP_NAME = "com.example.pdfapp";
	public static final String P2A_PACKAGE = "com.example.pdfapp";

	PackageManager pm;
	IntentFilter gcmFilter;
	private boolean isInstalled = false;
	/** The registration id the backend needs this for receiving messages. */
	private String regId = "";
	/** The status text. */
	private String registrationStatus = "Not yet registered";
	/** The simple broadcast message display. */
	private String broadcastMessage = "No broadcast message";

	private static final String PROJECT_ID = "YOUR_PROJECT_ID"; // the project id
																// from google

	/** Tag for display. */
	private static final String TAG = "MainActivity";

}
