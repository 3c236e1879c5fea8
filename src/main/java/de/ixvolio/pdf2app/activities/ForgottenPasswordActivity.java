/*
 * Collects an email address and posts it to the forgotten-password URL from GlobalConfig.
 * sendRequestForNewPassword checks that the field is not empty, then sendRequest wraps the address
 * in a JSON object and starts a SendPostData task. The task sends that JSON as one form field with
 * Basic authorization and parses the JSON reply. It writes any user error into the noUser label on
 * the UI thread. Its keepOpen flag is written in doInBackground and read in onPostExecute, and it
 * decides whether the activity finishes.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends Activity {
	
	EditText emailET;
	TextView noUser;								// Information about no user with given email adress

	private AsyncTask<Void, String, Boolean> loggerIn;

	/**
	 * Holds the most recently started task; each request creates a new one, because an AsyncTask
	 * instance can be executed only once.
	 */
	SendPostData postData;
	
	/**
	 * Sets up the view and pops up the keyboard for the email field
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		//Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// setContentView comes after both requestWindowFeature calls, because window features must
		// be requested before content is added.
		setContentView(R.layout.forgotten_password);
		emailET = (EditText) findViewById(R.id.email_editText_forgotten_dialog);
		noUser = (TextView) findViewById(R.id.no_user);
		
		//Popup keyboard 50 ms after call
		final Handler he = new Handler();
		final Activity activity = this;
        // Focus and keyboard are requested 50 ms later through a Handler on the main thread, so
        // they run after onCreate has returned.
        he.postDelayed(new Runnable() {

			@Override
            public void run() {
				emailET.requestFocus();
                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                MY_DEBUG.LOG(getClass(), "wchodzi do klawiatury");
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 50);
        
	}
	
	/**
	 * Takes a View so it can be bound as a click handler; it empties only the email field and
	 * leaves the noUser text as it is.
	 */
	public void clearFieldsForForgotten (View v){
		emailET.setText("");
	}
	
	/**
	 * Only an empty string is rejected; any other text, including spaces or a malformed address,
	 * is sent as typed, and empty input turns the hint into the red wrong-format message instead.
	 */
	public void sendRequestForNewPassword(View v){
		
		if (!emailET.getText().toString().equals("")) {
			sendRequest(emailET.getText()
					.toString());
			
			InputMethodManager imm = (InputMethodManager) getSystemService(
				    Context.INPUT_METHOD_SERVICE);
				// Uses the clicked view's window token, which belongs to the same window as the
				// email field, so this closes the keyboard opened in onCreate.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		else {
			emailET.setHint(R.string.wrong_email_address_format_dialog_title);
			emailET.setHintTextColor(getResources().getColor(R.color.errorRed));
		}
	
	}
	
	public void sendRequest (String addresses){
		// The request body is args, which carries the typed address under the key email.
		JSONObject args = new JSONObject();
		HashMap<Long, ArrayList<Long>> pdfs = new HashMap<Long, ArrayList<Long>>();
		

		try {
			args.put("email", addresses);
			
			@SuppressWarnings("rawtypes")
			Iterator it = pdfs.entrySet().iterator();
			JSONObject pdfsArgs = new JSONObject();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) it.next();
				
				JSONArray pages = new JSONArray();
				ArrayList<Long> pageList = (ArrayList<Long>) pairs.getValue();
				Collections.sort(pageList);
				for (Long id : pageList) {
					pages.put(id + "");
				}
				if (pages.length() > 0) {
					pdfsArgs.put(pairs.getKey() + "", pages);
				}

				it.remove();
			}
			
		} catch (JSONException e) {
			// A JSONException is only logged; the task is still started with whatever args holds
			// at that point.
			MY_DEBUG.print(e);
		} 
		
		postData = new SendPostData();

		postData.execute(args);
	}
	
	/**
	 * Builds a client with a thread-safe connection manager, HTTP/1.1, UTF-8 content charset, and
	 * http on port 80 and https on port 443; if any step throws, it returns a plain
	 * DefaultHttpClient without these settings.
	 */
	public static HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	/**
	 * Runs the POST off the UI thread. onPostExecute ignores the returned 0 or 1 and acts only on
	 * keepOpen.
	 */
	private class SendPostData extends AsyncTask<JSONObject, String, Long>{
		ByteArrayOutputStream out;
		
		@Override
		protected Long doInBackground(JSONObject... data) {
			HttpClient httpclient = getNewHttpClient();
			HttpPost httppost = new HttpPost(GlobalConfig.getPasswordForgottenSiteUrl());

			// The header value is Basic plus the Base64 form of GlobalConfig's auth string;
			// NO_WRAP keeps the encoding on one line, because a line break would split the header.
			httppost.addHeader("Authorization", "Basic "
					+ Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));

			httppost.addHeader("Accept-Encoding", HTTP.UTF_8);
			try {
				MY_DEBUG.print(data[0].toString(4));

				// The JSON travels as a single form field, data=<JSON text>, URL-encoded as UTF-8.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Add your data
				nameValuePairs.add(new BasicNameValuePair("data", data[0].toString()));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				out = new ByteArrayOutputStream();
				 
		        // The whole response body is buffered in memory before it is parsed.
		        response.getEntity().writeTo(out);
		        out.close();
		 
		        // This reaches onProgressUpdate, which does nothing with the text.
		        publishProgress(out.toString());
		        
		        MY_DEBUG.LOG(SendPostData.class, "Email server response: " + out.toString() );
		        // The reply must be a JSON object with a string message; a non-JSON body or a
		        // missing key raises JSONException, which is logged, and the task returns 1 with
		        // keepOpen still true.
		        JSONObject j = new JSONObject(out.toString());
		        
		        // Only error code 4 shows a message. Any error leaves keepOpen true, so the activity
		        // stays open, as it does when the request fails.
		        if(j.getString("message").equals("error")){
		        	final JSONObject error = j.getJSONObject("data");
		        	if(error.getInt("code") == 4){
		        		keepOpen = true;
		        		runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// Any server message containing user is replaced by the
									// localized user-not-found text; other messages are shown word
									// for word.
									if(error.getString("message").contains("user")){
										noUser.setText(getResources().getString(R.string.user_not_found));
									} else {
										noUser.setText(error.getString("message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
		        	}
		        } else {
		        	// Any message other than error counts as success here.
		        	keepOpen = false;
		        	//Delete information about non-existing email address
		        	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							noUser.setText("");
						}
					});
		        }
		        
		        // The result is 0 whenever the raw reply text contains the digit 0 anywhere, for
		        // example in a code of 40, and otherwise 1.
		        if(out != null && out.toString().contains("0"))
		        	return 0l;
			} catch (ClientProtocolException e) {
				MY_DEBUG.print(e);
			} catch (IOException e) {
				MY_DEBUG.print(e);
			} catch (JSONException e) {
				MY_DEBUG.print(e);
			}
			
			
			return 1l;
		}
		
		/**
		 * When true, onPostExecute leaves the activity open so the error message stays visible.
		 * When false, the activity finishes; only an answer that is no error sets it false.
		 */
		private boolean keepOpen = true;
		
		/**
		 * doInBackground assigns its own stream before reading the reply, so a stream set here is
		 * replaced once a response arrives.
		 */
		public void setOut(ByteArrayOutputStream out){
			this.out = out;
		}
		
		/**
		 * Receives the raw reply text from doInBackground but changes no view.
		 */
		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground returns, so keepOpen already holds its final
		 * value here.
		 */
		protected void onPostExecute(Long result) {
			
			if(!keepOpen){
				finish();
			}
		}

	}
	
	

}
