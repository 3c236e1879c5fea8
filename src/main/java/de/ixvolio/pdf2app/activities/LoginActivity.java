/*
 * Hosts a PageLoginView, fills it with GlobalConfig's current user on each start, and acts on its
 * LoginListener callbacks. An optional Intent passed as the redirect extra is kept across
 * recreation. It is started after a successful login, and then the activity finishes; cancel
 * finishes without redirecting. The emailText extra decides whether the login dialog's explanatory
 * text is shown. The keyboard is hidden on pause, and the login view is stopped on stop.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.views.PageLoginView;
import de.ixvolio.wintech.R;

/**
 * This Activity shows the login page.
 */

public class LoginActivity extends Activity implements PageLoginView.LoginListener {

	/**
	 * VIEW_ID is public and not final, so other code can change the value getViewId returns.
	 */
	public static int VIEW_ID = 8;
	public static final String REDIRECT = "redirect";
	public static final String EMAILTEXT = "emailText";
	
	private Intent redirect;
	private PageLoginView loginView;
	
	public int getViewId() {
		return VIEW_ID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// Saved state takes precedence over the launching intent, so a redirect kept by
		// onSaveInstanceState survives recreation; with neither, loggedIn only finishes.
		if (savedInstanceState != null) {
			redirect = (Intent) savedInstanceState.get(REDIRECT);
		}
		else if (getIntent().getExtras() != null) {
			redirect = (Intent) getIntent().getExtras().get(REDIRECT);
		} else {
			redirect = null;
		}
		
		setContentView(R.layout.login);
		
		loginView = (PageLoginView) findViewById(R.id.loginView);
		
		Bundle extras = this.getIntent().getExtras();

		TextView text = (TextView) loginView.findViewById(R.id.textForLoginDialog);
		// The text becomes visible when emailText holds a non-null value; with no extras or no
		// such value, the visibility set by the layout is left unchanged.
		if(extras != null && extras.get(EMAILTEXT) != null && extras.containsKey(EMAILTEXT) && text != null){
			text.setVisibility(View.VISIBLE);
		}else if(extras == null || extras.get(EMAILTEXT) == null){}
		else{
			text.setVisibility(View.INVISIBLE);
		}
		
		loginView.setLoginListener(this);
	}

	/** Keeps the redirect for onCreate when the activity is recreated. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(REDIRECT, redirect);
	}
	
	/**
	 * Close the keyboard
	 */
	private void hideSoftKeyboard() {
		MY_DEBUG.LOG(getClass(), "keyboard, hide it already!");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, and then there is no window token to
		// hide with.
		if(getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	

	@Override
	protected void onStart(){
		// Refreshed on every start, so the login view shows the current user again when the screen
		// returns to the foreground.
		loginView.setUser(GlobalConfig.getUser());
		super.onStart();
	}
	
	/**
	 * Hides the keyboard before the activity is paused
	 */
	@Override
	protected void onPause() {
		MY_DEBUG.LOG(getClass(), "stop it!");
		// Hides the keyboard through the dialog text's window token as well as the focused view,
		// which covers the case where nothing holds focus.
		loginView = (PageLoginView) findViewById(R.id.loginView);
		
		TextView text = (TextView) loginView.findViewById(R.id.textForLoginDialog);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(text != null){
		    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
		
		hideSoftKeyboard();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		loginView.stop();
		super.onStop();
	}

	@Override
	public void loggedIn(boolean reloadPages) {
		
		if (redirect != null){
			// The redirect Intent is started before finish, so its target takes the place of this
			// screen.
			startActivity(redirect);
		}
		
		finish();
	}

	@Override
	public void loggedOut(boolean reloadPages) {
	}
	
	@Override
	public boolean showClose() {
		return true;
	}


	public void clearFields (View v){
		loginView.clearFields(v);
	}
	
	@Override
	public void cancel() {
		finish();
	}
}
