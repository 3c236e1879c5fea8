package de.ixvolio.pdf2app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.ObjectsDBAdapter;
import de.ixvolio.wintech.R;

/**
 * <b>External web site within app frame</b>.
 * <p>
 * It creates a webview inside a {@link FrameLayout}, which is managed by a
 * a customized {@link WebViewClient}.
 * <p>
 * It adds a user menu to the action bar. In the menu it provides
 * buttons for browsing back and forward within the already loaded
 * pages and for reloading the page.
 * 
 * @see FrameLayout, ActionBar, ImageButton, WebView
 */
public class ExternalLink extends Activity{
	/**
	 * A container which is set in the layout.xml fill with {@link WebView}.
	 */
	protected FrameLayout webViewPlaceholder;
	/**
	 * The address of the page to be opened.
	 */
	private String url;
	/**
	 * Whether HTTP authentication requests are answered with the server credentials.
	 */
	private boolean authorizationHeaderOn;
	/**
	 * The Intent passes an url and a boolean;
	 * both have keys, that we reference with these
	 * string constants.
	 * @see ExternalLink#url
	 * @see ExternalLink#authorizationHeaderOn
	 */
	public static final String URL = "url", AUTHORIZATION_HEADER_ON = "authorization header on";
	/**
	 * The displayed page. Set up in 
	 * {@link ExternalLink#initUI()}.
	 */
	private WebView view;
	/**
	 * User ActionBar elements.
	 */
	private ActionBar action;
	/**
	 * Contains prevIcon, refreshIcon and nextIcon.
	 * Displays ActionBar elements horizontaly.
	 */
	private RelativeLayout relative;
	/**
	 * nextIcon navigates forward through the browsing history,
	 * refreshIcon reloads the page.
	 */
	private ImageButton nextIcon, refreshIcon;
	/**
	 * Navigates back through the browsing history.
	 */
	private ImageButton prevIcon;
	/**
	 * Title text of the action bar.
	 * @see ExternalLink#onCreateOptionsMenu(Menu)
	 */
	private TextView action_bar_title_text;
	/**
	 * Connects to the {@link DatabaseManager}
	 * Responsible for communication between the
	 * app and the sqLite database.
	 */
	private DatabaseManager dbManager;

	/**
	 * {@link ExternalLink#height}:
	 * {@link ExternalLink#width}: Is used for screen measurement
	 * with {@link DisplayMetrics}
	 */
	private int height,width;

	/**
	 * Margin around the menu items to fit in
	 * the {@link ActionBar}.
	 */
	private int iconLeftMargin;
	private int iconRightMargin;

	/**
	 * On Create:
	 * <ul>
	 * 	<li><b>Initiate the view:</b>
	 * It invokes {@link ExternalLink#initUI()}.</li>
	 * <li><b>Load the page:</b><br>
	 * Restores the saved state or loads the url given in the intent.</li>
	 * <li><b>Measure the screen:</b><br>
	 * Chooses the icon margins depending on the screen size.</li>
	 * </ul>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.webviewplaceholder);
		initUI();
		// After recreation only the WebView state is restored. url stays null and
		// authorizationHeaderOn stays false.
		if(savedInstanceState != null)
		{
			view.restoreState(savedInstanceState);
		}else
		if(getIntent().getExtras() != null)
		{	url = getIntent().getExtras().getString(URL);
			authorizationHeaderOn = getIntent().getExtras().getBoolean(AUTHORIZATION_HEADER_ON, false);
			view.loadUrl(url);
		} 
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;
		width = dm.widthPixels;
		// The larger margins apply only when both sides exceed 480 px. A 480x800 screen gets 10, a
		// 600x1024 screen gets 15.
		if(width>480 && height>480)
		{
			iconLeftMargin = 15;
			iconRightMargin = 15;
		}
		else
		{
			iconLeftMargin = 10;
			iconRightMargin = 10;
		}
		
	}
	/**
	 * Initiates:</br>
	 * A {@link WebView} object to show the page,</br>
	 * ScrollBars on App </br>
	 * Activate and set features of the web view.
	 * 
	 */
	protected void initUI(){
		webViewPlaceholder
		= (FrameLayout) findViewById(R.id.webViewPlaceholdered);
		// The WebView is created once and reused after configuration changes, so its page and
		// history survive. Only the placeholder is new.
		if(view == null)
		{
			view = new WebView(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.getSettings().setSupportZoom(true);
			view.getSettings().setBuiltInZoomControls(true);
			view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			view.setScrollbarFadingEnabled(true);	
			view.getSettings().setLoadsImagesAutomatically(true);
			view.getSettings().setJavaScriptEnabled(true);
			view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			view.getSettings().setPluginsEnabled(false);
			view.getSettings().setLoadWithOverviewMode(true);
			view.getSettings().setUseWideViewPort(true);
			view.getSettings().setSupportMultipleWindows(false);
			view.getSettings().setSavePassword(false);
			view.setWebViewClient(new WebViewClient() {
				// Returning true after loadUrl keeps every followed link inside this WebView
				// instead of handing it to another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url){
					super.onPageFinished(view, url);
					if(view.canGoBack())
					{
						prevIcon.setEnabled(true);
					}
					else
					{
						prevIcon.setEnabled(false);
					}
					if(view.canGoForward())
					{
						nextIcon.setEnabled(true);
					}
					else
					{
						nextIcon.setEnabled(false);
					}
				}
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				        // Any certificate error cancels the load, so such a page is never shown.
				        handler.cancel();
				}

				@Override
				public void onReceivedHttpAuthRequest (WebView view,
						HttpAuthHandler handler,
						String host,
						String realm)
				{
					// Server credentials are sent only when the intent enabled them and the request
					// comes from the server's own host. Otherwise the default WebViewClient handling
					// applies, which cancels the request.
					if(authorizationHeaderOn && host.equals(Uri.parse(GlobalConfig.getServerUrl()).getHost()))
					{
						handler.proceed(GlobalConfig.getServerUser(),GlobalConfig.getServerPassword());
					}
					else
					{
						super.onReceivedHttpAuthRequest(view, handler, host, realm);
					}
				}
				
			});
		}
		// addView needs the WebView to have no parent, which is why onConfigurationChanged removes
		// it before calling initUI.
		webViewPlaceholder.addView(view);
	}
	
	/**
	 * First removes the WebView from the placeholder
	 * then re-setup the webview with the new Configuration.
	 * It invokes {@link ExternalLink#initUI()}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if(view != null)
		{
			// The view is detached from the old placeholder before setContentView replaces the
			// layout, so initUI can add it to the new one.
			webViewPlaceholder.removeView(view);
		}
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.webviewplaceholder);

		
		initUI();
	}
	
	/**
	 * It fills the ActionBar with three {@link ImageButton}s whose
	 * backgrounds are taken from the {@link DatabaseManager}:
	 * one for backwards-navigation, one for reloading
	 * and one for forward-navigation.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		action = getActionBar();
		
		dbManager = new DatabaseManager(getApplicationContext());
		dbManager.waitForTurn();

		ObjectsDBAdapter objects = dbManager.getObjectsDbAdapter();
		
		action.setBackgroundDrawable(this.getApplication().getResources().getDrawable(R.drawable.pasek_menu_android));
		
		relative = new RelativeLayout(this.getApplicationContext());
		
		nextIcon = new ImageButton(this.getApplicationContext());
		refreshIcon = new ImageButton(this.getApplicationContext());
		prevIcon = new ImageButton(this.getApplicationContext());
		action_bar_title_text = new TextView(this.getApplicationContext());
		
		
		//setup back icon
		objects.setupBackground(R.drawable.back_android2_selector, prevIcon);
		// Only the first button gets a left margin; the others follow it with right margins only.
		params.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
		prevIcon.setLayoutParams(params);
		// The ids 1, 2 and 3 must be distinct and set before the RIGHT_OF rules read them through
		// getId.
		prevIcon.setId(1);
		
		prevIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if(view.canGoBack())
				{
					view.goBack();
				}
			}
		});

		//setup refresh icon
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

		params1.addRule(RelativeLayout.RIGHT_OF, prevIcon.getId());
		params1.setMargins(0, 0, iconRightMargin, 0);
		objects.setupBackground(R.drawable.refresh_ipad_selector, refreshIcon);
		
		refreshIcon.setLayoutParams(params1);
		refreshIcon.setId(2);

		refreshIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				view.reload();
			}
		});

		//setup next icon
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

		params2.addRule(RelativeLayout.RIGHT_OF, refreshIcon.getId());
		params2.setMargins(0, 0, iconRightMargin, 0);
		objects.setupBackground(R.drawable.next_ipad_selector, nextIcon);
		
		nextIcon.setLayoutParams(params2);
		nextIcon.setId(3);
		
		nextIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if(view.canGoForward())
				{
					view.goForward();
				}
			}
			
		});

		// The objects adapter is closed only after all three setupBackground calls. Those calls
		// must stay between getObjectsDbAdapter and this line.
		dbManager.closeObjectsDbAdapter();
		action.setDisplayShowCustomEnabled(true);
		action.setDisplayShowHomeEnabled(false);
		action.setDisplayShowTitleEnabled(false);
		relative.addView(prevIcon);
		relative.addView(refreshIcon);
		relative.addView(nextIcon);
		relative.setGravity(Gravity.CENTER);
		action.setCustomView(relative);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This is the state that onCreate and onRestoreInstanceState hand back to restoreState.
		view.saveState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		view.restoreState(savedInstanceState);
	}
}
