/*
 * Collects first name, last name, email and a password typed twice, and once the confirmation
 * checkbox is ticked and every field passes validation, packs them into a JSON object and posts it
 * in the background to the configured registration URL. sendDataForRegister is the click entry
 * point: it either marks faulty fields with red hints or calls sendRequest, which starts a
 * SendPostData task. The task and the activity share the finished flag. The task clears it when
 * the request starts and sets it again only after the reply parses as JSON and is not the
 * already-registered code. onPostExecute closes the activity only when the flag is set.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;

import de.ixvolio.wintech.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {

	private Button registerButton;
	private EditText vornameET;
	private EditText nachnameET;
	private EditText emailET;
	private EditText passwordET;
	private EditText passwordAgainEt;
	private CheckBox check;
	private TextView ichHabe;
	private SendPostData postData;
	/**
	 * Starts true; the background task clears it and sets it again, and onPostExecute reads it on
	 * the UI thread.
	 */
	private boolean finished = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.registration);

		this.registerButton = (Button) this
				.findViewById(R.id.register_dialog_registration_button);
		this.vornameET = (EditText) this
				.findViewById(R.id.register_dialog_first_name_edit_text);
		// Keeps the keyboard open while the form is shown, so typing can start at once.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.nachnameET = (EditText) this
				.findViewById(R.id.register_dialog_last_name__edit_text);
		this.emailET = (EditText) this
				.findViewById(R.id.register_dialog_email_address_edit_text);
		this.passwordET = (EditText) this
				.findViewById(R.id.register_dialog_password_edit_text);
		this.passwordAgainEt = (EditText) this
				.findViewById(R.id.register_dialog_again_password_edit_text);
		this.ichHabe = (TextView) this.findViewById(R.id.ichhabe);
		// The string resource is parsed as HTML, so any markup in it is shown as styled text.
		this.ichHabe.setText(Html
				.fromHtml(getString(R.string.register_confirm_new)));
		this.check = (CheckBox) this.findViewById(R.id.checkBox1);
	}

	/**
	 * Empties the five text fields only; the checkbox and any red error hints stay as they are.
	 */
	public void clearFieldsForRegister(final View v) {
		this.vornameET.setText("");
		this.nachnameET.setText("");
		this.emailET.setText("");
		this.passwordET.setText("");
		this.passwordAgainEt.setText("");
	}

	public final static boolean isValidEmail(final CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	public void sendDataForRegister(final View v) {
		// With the box unchecked the click does nothing at all: no hint and no request.
		if (this.check.isChecked()) {

			// A single failing check sends control to the error branch, where every failing field
			// is marked at once; the request is sent only when all checks pass.
			if (this.vornameET.getText().toString().equals("")
					|| this.nachnameET.getText().toString().equals("")
					|| this.emailET.getText().toString().equals("")
					|| this.passwordET.getText().toString().equals("")
					|| this.passwordAgainEt.getText().toString().equals("")
					|| !RegistrationActivity.isValidEmail(this.emailET
							.getText())
					|| !this.passwordET
							.getText()
							.toString()
							.equals(this.passwordAgainEt.getText().toString())) {
				MY_DEBUG.LOG(getClass(), "invalid register");
				// The hint is visible because the field is empty, so the red error text shows in
				// place of the input.
				if (this.vornameET.getText().toString().equals("")) {
					this.vornameET.setHint(R.string.empty_field_error);
					this.vornameET.setHintTextColor(getResources().getColor(R.color.errorRed));
				}
				if (this.nachnameET.getText().toString().equals("")) {
					this.nachnameET.setHint(R.string.empty_field_error);
					this.nachnameET.setHintTextColor(getResources().getColor(R.color.errorRed));
				}
				if (this.emailET.getText().toString().equals("")) {
					this.emailET.setHint(R.string.empty_field_error);
					this.emailET.setHintTextColor(getResources().getColor(R.color.errorRed));
				}
				if (this.passwordET.getText().toString().equals("")) {
					this.passwordET.setHint(R.string.empty_field_error);
					this.passwordET.setHintTextColor(getResources().getColor(R.color.errorRed));
				}
				if (this.passwordAgainEt.getText().toString().equals("")) {
					this.passwordAgainEt.setHint(R.string.empty_field_error);
					this.passwordAgainEt.setHintTextColor(getResources().getColor(R.color.errorRed));
				}
				// On a mismatch both password fields are cleared so the shrunken hint becomes
				// visible, but only the repeat field's hint is turned red.
				if (!this.passwordET
						.getText()
						.toString()
						.equals(this.passwordAgainEt.getText().toString())) {
					this.passwordAgainEt.setHint(Html
							.fromHtml("<small><small>"
									+ getString(R.string.passwords_arent_equal)
									+ "</small></small>"));
					this.passwordET.setHint(Html
							.fromHtml("<small><small>"
									+ getString(R.string.passwords_arent_equal)
									+ "</small></small>"));
					this.passwordAgainEt.setText("");
					this.passwordET.setText("");

					this.passwordAgainEt.setHintTextColor(getResources().getColor(R.color.errorRed));

				}
				// Also runs for an empty email, because "" fails isValidEmail, so the
				// invalid_email hint replaces the empty_field_error hint set above.
				if (!RegistrationActivity.isValidEmail(this.emailET.getText())) {
					this.emailET.setHint(R.string.invalid_email);
					this.emailET.setText("");
					this.emailET.setHintTextColor(getResources().getColor(R.color.errorRed));
				}

			} else {
				// Values are sent as typed, without trimming, so leading or trailing spaces reach
				// the server.
				sendRequest(this.vornameET.getText().toString(), this.nachnameET
						.getText().toString(), this.emailET.getText()
						.toString(), this.passwordET.getText().toString());
			}

		}
	}

	public void sendRequest(final String firstName, final String lastName,
			final String addresses, final String password) {
		JSONObject args = new JSONObject();
		HashMap<Long, ArrayList<Long>> finalPdfs = new HashMap<Long, ArrayList<Long>>();
		try {
			args.put("firstName", firstName);
			args.put("lastName", lastName);
			args.put("emailAddress", addresses);
			args.put("password", password);
			Iterator<Map.Entry<Long, ArrayList<Long>>> it = finalPdfs.entrySet()
					.iterator();
			JSONObject pdfsArgs = new JSONObject();
			while (it.hasNext()) {
				Map.Entry<Long, ArrayList<Long>> pairs = it.next();
				JSONArray pages = new JSONArray();
				ArrayList<Long> pageList = pairs.getValue();
				// Page ids are sorted ascending and written as strings, e.g. [7, 3] becomes
				// ["3","7"]; an entry with no pages is left out of pdfsArgs.
				Collections.sort(pageList);
				for (Long id : pageList)
					pages.put("" + id);
				if (pages.length() > 0)
					pdfsArgs.put("" + pairs.getKey(), pages);
				it.remove(); // avoids a ConcurrentModificationException
			}

		} catch (JSONException e) {
			// A JSON error is only logged; the request still goes out with whatever keys were put
			// before the failure.
			MY_DEBUG.print(e);
		}

		// An AsyncTask can run only once, so every request needs a fresh instance.
		this.postData = new SendPostData();
		this.postData.execute(args);

	}

	private class SendPostData extends
			AsyncTask<JSONObject, String, Long> {

		ByteArrayOutputStream out;

		@Override
		protected Long doInBackground(final JSONObject... objects) {
			// Set true once the server's answer is read, so a failed request keeps the activity open.
			RegistrationActivity.this.finished = false;
			HttpClient httpclient = getNewHttpClient();
			HttpPost httppost = new HttpPost(
					GlobalConfig.getRegisterSiteUrl());
			// NO_WRAP keeps Base64 from adding a line break, which would break the header value.
			httppost.addHeader(
					"Authorization",
					"Basic "
							+ Base64.encodeToString(GlobalConfig
									.getAuthString().getBytes(),
									Base64.NO_WRAP));
			httppost.addHeader("Accept-Encoding", "UTF-8");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// The whole JSON text travels as one URL-encoded form field named "data".
				nameValuePairs.add(new BasicNameValuePair("data", objects[0].toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// Buffers the whole response body in memory; toString decodes it with the platform
				// default charset.
				this.out = new ByteArrayOutputStream();
				response.getEntity().writeTo(this.out);

				this.out.close();
				// Goes to onProgressUpdate, which does nothing with it.
				publishProgress(this.out.toString());

				// this finds out if an error has happened || if the user
				// already exist
				MY_DEBUG.LOG(getClass(), "Email server response: " + this.out);
				// A body that is not a JSON object throws JSONException here, which leaves
				// finished false, so the activity stays open and 1 is returned.
				JSONObject json = new JSONObject(this.out.toString());
				RegistrationActivity.this.finished = true;
				if (json.has("data")) {
					json = json.getJSONObject("data");
					// Code 3 inside "data" shows the already-registered dialog; it is posted to
					// the UI thread because this method runs off it, and finished goes back to
					// false so the screen stays for the user.
					if (json.has("code") && json.getInt("code") == 3) {
						RegistrationActivity.this.finished = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										RegistrationActivity.this);
								builder.setMessage(
										R.string.user_already_registered)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															final DialogInterface dialog,
															final int id) {
														dialog.dismiss();
													}
												});
								builder.create().show();
							}
						});
					}
				}

				// Gives 0 when the body text contains the character '0' anywhere, else 1; e.g.
				// {"data":{"code":3}} gives 1. onPostExecute acts on finished, not on this value.
				return (this.out != null && this.out.toString().contains("0")) ? 0l
						: 1l;
			} catch (ClientProtocolException e) {
				MY_DEBUG.print(e);
			} catch (IOException e) {
				MY_DEBUG.print(e);

			} catch (JSONException e) {
				MY_DEBUG.print(e);
			}
			// Reached only after a caught exception, with finished still false.
			return 1l;
		}

		public void setOut(final ByteArrayOutputStream out) {
			this.out = out;
		}

		@Override
		protected void onProgressUpdate(final String... progress) {

		}

		@Override
		protected void onPostExecute(final Long result) {
			// Runs on the UI thread after doInBackground returns, so it sees the final value of
			// finished.
			if (RegistrationActivity.this.finished == true) {
				RegistrationActivity.this.finish();
			}

		}
	}

	/**
	 * Builds an HTTP client with http and https schemes, using the default SSL
	 * socket factory for https.
	 * 
	 * @return the configured client, or a default client on failure
	 */

	public HttpClient getNewHttpClient() {
		DefaultHttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			// HTTP/1.1 and a UTF-8 content charset are set on the shared params, which both the
			// connection manager and the client use.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Plain connections go to port 80 and TLS connections to port 443 through sf with its
			// browser-compatible host name check.
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe manager lets the client be used from background threads such as the
			// one in SendPostData.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}
}
