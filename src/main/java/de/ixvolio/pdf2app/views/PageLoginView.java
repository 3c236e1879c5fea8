/*
 * Shows a login form whose layout depends on screen size and orientation. It checks credentials
 * against the configured login URL in a background AsyncTask and reports the result to a
 * LoginListener. The two-argument constructor inflates and wires the views; GlobalConfig's login
 * state decides whether it shows a login form or a read-only logout screen. onClick sends the main
 * button to login or logout, and the register and forgotten-password links to their own
 * activities. On success the name and returned permissions go to GlobalConfig.logIn; stop cancels
 * a pending request.
 */
package de.ixvolio.pdf2app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.activities.ForgottenPasswordActivity;
import de.ixvolio.pdf2app.activities.LoginActivity;
import de.ixvolio.pdf2app.activities.RegistrationActivity;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;

import de.ixvolio.wintech.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLoginView extends LinearLayout implements android.view.View.OnClickListener {

	/**
	 * Used for system services, the Activity cast and startActivity; only the two-argument
	 * constructor sets it.
	 */
	private Context context;
	
	private EditText loginEditText;
	
	private EditText passwordEditText;
	
	/** register button */
	private Button registerTextView;
	
	private TextView loginError;
	
	private TextView loginLabel;
	
	private TextView passwordForgottenTextView;
	
	private Button cancelButton;
	
	private Button loginButton;
	
	private TextView passLabel;
	private RelativeLayout register;
	private RelativeLayout register2;
	
	private LoginListener loginListener;
	
	/**
	 * Holds the latest login task so stop can cancel it; each login call assigns a new task.
	 */
	private AsyncTask<Void, String, Boolean> loggerIn;
	
	/**
	 * Reset at the start of each login and set true in onPostExecute when the server rejects the
	 * credentials.
	 */
	private boolean error;
	private TextView textForEmailDialog;
	/**
	 * Looked up in login, so it stays null until the first login with both fields filled.
	 */
	private ProgressBar progressBar;
	
	public interface LoginListener {
		/**
		 * Method gets called if the login finished successfully
		 * @param superUserLoggedOut true if the super user state changed with this login
		 */
		public void loggedIn(boolean superUserLoggedOut);
		
		/**
		 * Method gets called if the login failed
		 * @param superUserLoggedOut true if a super user is currently logged in
		 */
		public void loggedOut(boolean superUserLoggedOut);
		
		/**
		 * Method gets called on cancel
		 */
		public void cancel();
		
		public boolean showClose();
		
	}
	
	/**
	 * Builds no views, so every view field stays null, and calling login, logout, setUser or
	 * clearFields on this instance throws NullPointerException.
	 */
	public PageLoginView(Context context) {
		super(context);
	}
	
	public PageLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater WLI = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The Activity cast requires an Activity context; the metrics read here are only logged.
		DisplayMetrics dm=new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		int dpi = dm.densityDpi;
		
		MY_DEBUG.LOG(getClass(), "Display height: " + height);
		MY_DEBUG.LOG(getClass(), "Display width: " + width);
		MY_DEBUG.LOG(getClass(), "Display dpi: " + dpi);

		// Large screens, and any size that is not large, normal or small (x-large or undefined),
		// get the wide log_in_dialog_view. Normal and small screens get the vertical layout in
		// portrait and the wide one in landscape. Example: a normal-size phone in portrait
		// inflates log_in_dialog_view_vertical.
		if(((this.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_LARGE)) {
				MY_DEBUG.LOG(getClass(), "Display size: large");
			WLI.inflate(R.layout.log_in_dialog_view, this, true);
		} else {
	        if((this.getResources().getConfiguration().screenLayout &
	                Configuration.SCREENLAYOUT_SIZE_MASK) ==
	                    Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				MY_DEBUG.LOG(getClass(), "Display size: normal");
	        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	        		WLI.inflate(R.layout.log_in_dialog_view, this, true);
	        	}
	        	else{
	        		WLI.inflate(R.layout.log_in_dialog_view_vertical, this, true);
	        	}
	        } else {
	                   if((this.getResources().getConfiguration().screenLayout &
	                   Configuration.SCREENLAYOUT_SIZE_MASK) ==
	                   Configuration.SCREENLAYOUT_SIZE_SMALL) {
	                		MY_DEBUG.LOG(getClass(), "Display size: small");
	                		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		                		WLI.inflate(R.layout.log_in_dialog_view, this, true);
		                	}
		                	else{
		                		WLI.inflate(R.layout.log_in_dialog_view_vertical, this, true);
		                	}
	                   } else {
	                		MY_DEBUG.LOG(getClass(), "Display size: x-large");
							WLI.inflate(R.layout.log_in_dialog_view, this, true);
	                   }
	       }
		}
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// Compares the exact runtime class, so only a LoginActivity itself shows the layout
		// without the drop shadow; subclasses and other hosts get it.
		if(context.getClass() != LoginActivity.class) {
			mainLayout.setBackgroundResource(R.drawable.dropshadow);
		}
		
		loginButton = (Button) findViewById(R.id.log_in_button);
		textForEmailDialog = (TextView) findViewById(R.id.textForLoginDialog);
		textForEmailDialog.setText(Html.fromHtml(getResources().getString(R.string.login_text_new)));
		
		
		loginEditText = (EditText) findViewById(R.id.log_in_benutzername_edit_text);
		// Prefills the email field with the user stored in GlobalConfig.
		loginEditText.setText(GlobalConfig.getUser());
		register = (RelativeLayout) findViewById(R.id.register);
		register2 = (RelativeLayout) findViewById(R.id.registertext);
		
		loginEditText.requestFocus();
		passwordEditText = (EditText) findViewById(R.id.log_in_passwort_edit_text);
		
		// Pressing Done submits only when the password is non-empty; otherwise it returns false
		// and the keyboard's default Done handling runs.
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
		    			if(!passwordEditText.getText().toString().isEmpty()){
		    				login();                      
		    				handled = true;
		    			}
		        }
		        return handled;
		    }
		});
		
		loginEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The Next action is consumed only when the name field is non-empty; with an empty field,
		// returning false leaves the default Next behaviour in place.
		loginEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
		    			if(!loginEditText.getText().toString().isEmpty()){
		    				
		    				loginEditText.requestFocus();
		    				handled = true;
		    			}
		        }
		        return handled;
		    }
		});
		passwordForgottenTextView = (TextView) findViewById(R.id.log_in_passwort_vergessen_text);
		registerTextView = (Button) findViewById(R.id.log_in_register_text);
		loginError = (TextView) findViewById(R.id.userError);
		loginLabel = (TextView) findViewById(R.id.log_in_benutzername_text);
		passLabel = (TextView) findViewById(R.id.log_in_passwort_text);
		
		loginButton.setOnClickListener(this);
		passwordForgottenTextView.setOnClickListener(this);
		registerTextView.setOnClickListener(this);
		
		// check wether we need to constrain the user interface
		if (GlobalConfig.isLoggedIn()) {
			// When a user is already logged in, the form becomes a logout screen: the password
			// row, the forgotten link and the registration rows hide, email is disabled, and the
			// button reads Logout. logout reverses each of these changes.
			passwordEditText.setVisibility(View.INVISIBLE);
			loginLabel.setText("Email:");
			passwordForgottenTextView.setVisibility(View.INVISIBLE);
			passLabel.setVisibility(View.INVISIBLE);
			registerTextView.setVisibility(View.INVISIBLE);
			passLabel.setVisibility(View.INVISIBLE);

			loginEditText.setEnabled(false);
			loginButton.setText("Logout");
			register.setVisibility(GONE);
			register2.setVisibility(GONE);
		}
		
		// Hides the registration rows whenever registration is disabled, regardless of login
		// state.
		if(!GlobalConfig.IS_REGISTRATION_ENABLED) {
			register.setVisibility(GONE);
			register2.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.log_in_button:
			// The same button logs in or out depending on GlobalConfig's current state, which
			// matches the label set by the constructor or by logout.
			if (!GlobalConfig.isLoggedIn()) {
				boolean log = false;
				log = login();
				MY_DEBUG.LOG(getClass(), "login: "+log);
				// login returns false only when a field is empty, and the keyboard is then forced
				// open so the user can fill it in. A request that was started returns true
				// whatever the server later answers.
				if(!log){
					InputMethodManager imm = (InputMethodManager)
					context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
			else {
				logout();
			}
			break;
		case R.id.log_in_register_text:
			register();
			break;
		case R.id.log_in_passwort_vergessen_text:
			passwordForgotten();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Calls GlobalConfig.logOut, restores the views hidden for the logged-in state, clears both
	 * fields and resets the button text. It does not notify the listener.
	 */
	private void logout(){
		GlobalConfig.logOut(this.getContext());
		passwordEditText.setVisibility(View.VISIBLE);
		passwordForgottenTextView.setVisibility(View.VISIBLE);
		passLabel.setVisibility(View.VISIBLE);
		registerTextView.setVisibility(View.VISIBLE);
		loginLabel.setVisibility(View.VISIBLE);
		loginEditText.setText("");
		passwordEditText.setText("");
		MY_DEBUG.LOG(getClass(), passwordEditText.getText().toString());
		loginEditText.setEnabled(true);
		loginLabel.setText("Email");
		loginButton.setText(R.string.Login_text);
		register.setVisibility(VISIBLE);
		register2.setVisibility(VISIBLE);
	}

	private void cancel() {
		if (this.loginListener != null) {
			this.loginListener.cancel();
		}
	}
	
	/**
	 * Empties both fields; the View argument is not read.
	 */
	public void clearFields(View v) {
		this.loginEditText.setText("");
		this.passwordEditText.setText("");
	}
	
	public void setLoginListener(LoginListener listener) {
		this.loginListener = listener;
	}
	
	/**
	 * checks the input and starts the login request in the background
	 * 
	 * @return true if the login request was started
	 */
	public boolean login() {
		boolean ret = true;
		error = false;
		// Checks the name before the password, so when both are empty only the usernameNeeded
		// message appears.
		if(loginEditText.getText() == null || loginEditText.getText().length() <= 0){
			this.loginError.setText(R.string.usernameNeeded);
			this.loginError.setVisibility(VISIBLE);
			ret = false;
		}else if(passwordEditText.getText() == null || passwordEditText.getText().length() <= 0){
			this.loginError.setText(R.string.passwordNeeded);
			this.loginError.setVisibility(VISIBLE);
			ret = false;
		}else{
		loginError.setVisibility(View.INVISIBLE);
		// The progress bar stays visible until onPostExecute hides it.
		progressBar = (ProgressBar) findViewById(R.id.waitProgessBar);
	    progressBar.setVisibility(View.VISIBLE);
	    
		// The task captures the inputs on the UI thread, calls the server off it, and applies the
		// result back on the UI thread in onPostExecute.
		loggerIn = new AsyncTask<Void, String, Boolean>() {

			private String name;
			private String message;
			private String password;
			private java.util.ArrayList<String> permissions;
			
			@Override
			protected void onPreExecute() {
				// Copies the field texts here on the UI thread so that doInBackground only touches
				// plain strings.
				name = loginEditText.getText().toString();
				Log.d("DEBUG","login().name: "+name);
				password = passwordEditText.getText().toString();
				message = "";
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {

				// A new client is created for every login attempt.
				HttpClient httpclient = getNewHttpClient();
				
				try {
					// URL-encoding stops characters such as & or + from breaking the query string;
					// for example, a+b@x becomes a%2Bb%40x.
					String safeUsername = URLEncoder.encode(name, "UTF-8");
					String safePassword = URLEncoder.encode(password, "UTF-8");
					Log.d("DEBUG","safe URL: "+safeUsername);					
					// The user credentials travel in the query string. The Basic Authorization
					// header carries GlobalConfig's auth string, Base64-encoded without line
					// breaks.
					HttpGet request = new HttpGet(GlobalConfig.getLoginUrl() + "?username=" + safeUsername + "&password=" + safePassword);
					// basic authorization header
					request.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
					HttpResponse response = httpclient.execute(request);
					Log.d("DEBUG","pre request: "+GlobalConfig.getLoginUrl() + "?username=" + safeUsername);
					
					StatusLine statusLine = response.getStatusLine();
					// Only a 200 response is parsed. Any other status closes the body stream to
					// release the connection and falls through to return false.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						// parse the JSON response
						JSONObject result = new JSONObject(out.toString());
						MY_DEBUG.LOG(getClass(), "login response "+result.toString());
						message = result.getString("message");
						// Permissions arrive as an object keyed "0", "1" and so on. The loop stops
						// at the first missing index, so {"0":"a","1":"b","3":"c"} yields [a, b].
						JSONObject perm = result.getJSONObject("permissions");
						if(perm != null)
						{
							this.permissions = new ArrayList<String>();
							int nbr = 0;
							while(perm.has(""+nbr))
							{
								permissions.add(perm.getString(""+nbr));
								MY_DEBUG.LOG(getClass(), "permissions login: " + permissions.get(nbr));
								nbr++;
							}
						}
					    // Publishes the server message before checking status, so it is logged
					    // whether or not the login succeeds.
					    this.publishProgress(message);
					    // Success requires status 0. Any other status, a JSON error or an I/O
					    // error returns false.
					    if(result.getInt("status") == 0) {
					    	return true;
					    }
					} else {
						//Closes the connection.
						response.getEntity().getContent().close();
						MY_DEBUG.LOG("connection error", statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					MY_DEBUG.print(e);
				} catch (IOException e) {
					MY_DEBUG.print(e);
				} catch (JSONException e) {
					MY_DEBUG.print(e);
				}
				return false;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				MY_DEBUG.LOG(LoginActivity.class.getSimpleName(), values[0]);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
						
				// A cancelled task changes no UI state.
				if(!this.isCancelled()) {
				if(progressBar != null)
				    progressBar.setVisibility(View.GONE);
		    	
		    	if(result) {
		    		// isSU is read before logIn so the XOR can tell the listener whether superuser
		    		// status changed: false before and true after gives true, and an unchanged
		    		// status gives false.
		    		boolean superUser = GlobalConfig.isSU();
		    		GlobalConfig.logIn(name,  context.getApplicationContext(), this.permissions);
		    		if(loginError != null) {
		    			loginError.setText("");
		    			loginError.setVisibility(View.GONE);
		    			if(PageLoginView.this.loginListener != null) {
		    				MY_DEBUG.LOG(getClass(), "result? " + (result != null ? false : true));
		    				// The listener is reached only while loginError is non-null, because
		    				// this call sits inside that check.
		    				PageLoginView.this.loginListener.loggedIn((superUser ^ GlobalConfig.isSU()));
		    			}
		    		}
		    		PageLoginView.this.hideSoftKeyboard();
		    	} else {
		    		// On failure the message is shown and the listener learns whether a superuser
		    		// is still logged in; the password is then cleared for another attempt.
		    		if(loginError != null) {
		    			loginError.setText("E-Mail oder Passwort falsch.");
		    			loginError.setVisibility(View.VISIBLE);
		    			if(PageLoginView.this.loginListener != null) {
		    				PageLoginView.this.loginListener.loggedOut(GlobalConfig.isSU());
		    			}
		    		}
		    		if(PageLoginView.this.passwordEditText != null)
		    			PageLoginView.this.passwordEditText.setText("");
			    	error = true;
		    	}
				}
			}
		};
	    
		loggerIn.execute();
		}
		// The return value reflects only input validation; the server's answer reaches the UI
		// later, through onPostExecute.
		return ret;
	}
	
	/**
	 * function to redirect user to web-site where he can register
	 */
	private void register() {
				// Both links open an activity with the page URL and a flag asking it to send the
				// authorization header. FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is
				// already on top.
				Intent intent = new Intent(context ,RegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("url", GlobalConfig.getRegisterSiteUrl());
				intent.putExtra("authorization header on", true);
				context.startActivity(intent);
	}
	
	private void passwordForgotten() {
				Intent intent = new Intent(context ,ForgottenPasswordActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("url", GlobalConfig.getPasswordForgottenSiteUrl());
				intent.putExtra("authorization header on", true);
				context.startActivity(intent);
	}
	private void hideSoftKeyboard() {
		MY_DEBUG.LOG(getClass(), "keyboard, hide it already!");
		InputMethodManager imm = (InputMethodManager)
				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses this view's window token, so the keyboard is hidden only while the view is attached
		// to a window.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	public void setUser(String user) {
		this.loginEditText.setText(user);
	}

	/**
	 * Cancels with interruption allowed and drops the reference, so a later stop call does
	 * nothing.
	 */
	public void stop()
	{
		if(this.loggerIn != null)
			this.loggerIn.cancel(true);
		this.loggerIn = null;
	}

	/**
	 * Returns a client with a thread-safe connection manager that speaks HTTP/1.1 with UTF-8
	 * content, using plain sockets on port 80 and SSL on port 443. If this setup throws, it falls
	 * back to a DefaultHttpClient with default settings.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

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
	
}
