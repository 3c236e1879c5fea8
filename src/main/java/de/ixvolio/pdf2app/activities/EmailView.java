package de.ixvolio.pdf2app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import de.ixvolio.pdf2app.actionBars.ActionBarVCard;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.PDFTreeAdapter;
import de.ixvolio.pdf2app.http.CustomSSLSocketFactory;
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

/**
 * This is the main class for all Email handling needed by the application.
 * 
 * It sets up the Activity and, depending on screen orientation, either a
 * pager or the {@link EmailFragment} and {@link EmailListFragment}. It gathers
 * the needed data from the fragments and uses an {@link AsyncTask} to send the
 * request to the server. When the server answers it displays a confirmation
 * or an error dialog and, on success, clears the inputs made by the user.
 * 
 * {@link #sendMail(List, String, String, boolean)} builds a {@link JSONObject}
 * containing the subject, the email content, which magazines and pages should be attached,
 * the recipients and the sender of the email.
 * {@link #getNewHttpClient()} sets up the client used for the request.
 * {@link #showEmail()} and {@link #showList()} only have an effect if a pager exists,
 * that means when the orientation is not landscape.
 * 
 * @see ActionBarVCard
 * @see EmailFragment
 * @see EmailListFragment
 * @see CustomSSLSocketFactory
 */

public class EmailView extends ActionBarVCard implements EmailFragment.EmailFragmentCallback
{

	SharedPreferences attachmentAgree;
	SharedPreferences.Editor attachmentAgreeEditor; // editor for preferences

	EditText email_address;
	EditText email_topic;
	EditText email_content;
	
	public static final String ATTACHEMNT = "ATTACHMENT";
	public static final String SHAREDATTACHMENT = GlobalConfig.getApp()
			+ "-SHAREDATTACHMENT";

	boolean attachment;
	vCard_view savePref;
	SendPostData postData;
	vCard_view.GetVCardData vCard;
	
	private ViewPager pager;

	private PagerAdapter pagerAdapter;
	/** true from sendMail until the server answers; EmailFragment keeps Send disabled meanwhile */
	boolean sending;
	public EmailFragment email;
	private EmailListFragment list;
	private static final String LIST_FRAGMENT = "list fragment";
	private static final String LIST_DATA = "list data";
	private static final String EMAIL_DATA = "email data";

	/** Sets up the View {@link R.layout.email_view} with a pager or with the
	 * two fragments, depending on screen orientation, and loads the vCard data
	 * from the preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Null is passed so the fragment manager does not rebuild fragments from the saved state.
		// The fragments' data is applied again below from the LIST_DATA and EMAIL_DATA bundles
		// instead.
		super.onCreate(null);
		Log.d("DEBUG", "onCreateStarted");
		this.setTheme(R.style.mytheme);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// POP_BACK_STACK_INCLUSIVE with a null name pops every back stack entry.
		this.getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		setContentView(R.layout.email_view);
		/** If we do not have a landscape orientation, then set up the pager */
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			pager = (ViewPager) findViewById(R.id.pager);
			if(pager != null)
			{
				pagerAdapter = new PagerAdapter(getSupportFragmentManager(),savedInstanceState);
				pager.setAdapter(pagerAdapter);
				// Position 0 is the list and position 1 is the email form. This must match
				// PagerAdapter.getItem, showList and showEmail.
				list = (EmailListFragment) pagerAdapter.getItem(0);
				email = (EmailFragment) pagerAdapter.getItem(1);
				pager.setCurrentItem(1);
			}
			else
			{
				Log.d("DEBUG","onCreate pager null");
			}
		} else { /** If we have landscape orientation, then set up the Fragments */
			email = (EmailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.email_view_fragment);
			list = (EmailListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.list_fragment);
			// Landscape fragments come from the layout, so their saved data is pushed into them
			// here rather than passed as arguments.
			if(savedInstanceState != null)
			{
				list.setData(savedInstanceState.getBundle(LIST_DATA));
				list.setup(this);
				email.setData(savedInstanceState.getBundle(EMAIL_DATA));
			}
		}
		attachment = true;

		savePref = new vCard_view();
		postData = new SendPostData();
		vCard = new vCard_view.GetVCardData();
		vCard.getDataFromPreferences(getApplicationContext());

		attachmentAgree = getSharedPreferences(SHAREDATTACHMENT, MODE_WORLD_READABLE);
		attachmentAgreeEditor = attachmentAgree.edit();

		email_address = (EditText) findViewById(R.id.email_address_edit_text);
		email_topic = (EditText) findViewById(R.id.email_topic_edit_view);
		email_content = (EditText) findViewById(R.id.email_edit_text);
		
		Log.d("DEBUG", "onCreateFinished");
	}

	
	/**
	 * Takes a List &lt; String &gt; of recipients, the subject, content of the email
	 * and whether the vcard of the user should be added.
	 * It gathers the magazines and pages to attach into a nested {@link JSONObject}
	 * and sends it with a {@link SendPostData} task to the server; the response
	 * arrives in {@link SendPostData#onPostExecute(Long)}.
	 * 
	 * @param emailaddresses
	 * @param subject
	 * @param content
	 * @param addVcard
	 */
	public void sendMail(List<String> emailaddresses, String subject, String content, boolean addVcard) {
		
		/** container for our jsonObject we send to the server */
		JSONObject jsonobject = new JSONObject();
		/** map from magazine id to the ids of its selected pages */
		HashMap<Long,ArrayList<Long>> magazines = new HashMap<Long,ArrayList<Long>>();
		/** getting data about our magazines */
		if(list == null)
		{
			list = (EmailListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		}
		if(list == null)
			list = (EmailListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT);
		
		if (list != null) {
			// A magazine entry is only created when it is absent, so pages that appear before
			// their magazine keep their list.
			for (PDFTreeAdapter.TreeFile tf : list.getPDFs()) {
				// type 5: page, type 2: magazine
				if(tf.type == 5)
				{
					// This local list holds page ids and hides the fragment field of the same name
					// inside this block.
					ArrayList<Long> list = magazines.get(tf.parent);
					if(list == null) { list = new ArrayList<Long>(); magazines.put(tf.parent, list); }
					list.add(tf.id);
				}
				else if(tf.type == 2 && magazines.get(tf.id) == null)
					magazines.put(tf.id, new ArrayList<Long>());
			}
		}
		try {
			/** pack the email addresses into a JSONArray */
			jsonobject.put("emails", new JSONArray(emailaddresses));
			Iterator<Map.Entry<Long, ArrayList<Long>>> it = magazines.entrySet().iterator();
		    JSONObject jsmag = new JSONObject();
			while (it.hasNext()) {
				Map.Entry<Long, ArrayList<Long>> pairs = it.next();
				JSONArray pages = new JSONArray();
				ArrayList<Long> p = pairs.getValue();
				// Sorts in place, so page ids are sent in ascending numeric order, for example [3,
				// 7, 12].
				Collections.sort(p);
				for (Long l : p) {
					pages.put(l+"");
				}
				// A magazine with no selected pages is sent as ["-1"], so every magazine key
				// always has a non-empty array. Example: {"12":["3","7"],"40":["-1"]}.
				if(pages.length() > 0)
					jsmag.put(pairs.getKey()+"",pages);
				else { pages.put("-1"); jsmag.put(pairs.getKey()+"",pages); }
				// Empties the local map while it is being read. Nothing uses the map after this
				// loop.
				it.remove();
			}
			jsonobject.put("magazines", jsmag);
			MY_DEBUG.LOG(getClass(),"treefile jsonobjects " + jsonobject.toString());
			/** pack the content of the email */
			{
			jsonobject.put("message", content);
			}
			/** pack the subject of the email */
			{
			jsonobject.put("subject", subject);
			}
			/** pack the sender's email address */
			{
			String sender;
			// The vCard email is the sender only if it is non-empty and uses just letters, digits,
			// space and ._@+,;- characters. Otherwise the configured user is sent.
			if(vCard.emailPref != null && vCard.emailPref.length() > 0 && vCard.emailPref.matches("[a-zA-Z0-9._@+,; \\-]+"))
				sender = vCard.emailPref;
			else
				sender = GlobalConfig.getUser();
			jsonobject.put("sender", sender);
			}
			/** pack the vcard  */
			if (addVcard) {
				jsonobject.put("vcard", "1");
				vCard.addTo(jsonobject);
			} else {
				jsonobject.put("vcard", "0");
			}
		} catch (JSONException e1) {
			MY_DEBUG.print(e1);
		}
		/** sends the {@link JSONObject} with all the (now packed) information
		 * to the server in the background.
		 */
		postData = new SendPostData();
		sending = true;
		// This also runs after a JSONException above, sending whatever fields were packed before
		// the failure.
		postData.execute(jsonobject);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onSendClicked() {
		if(list == null)
			list = (EmailListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		if(list == null)
			list = (EmailListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT);
		// Sending is allowed only when the list fragment is found and holds at least one entry. An
		// empty selection returns false.
		return (list != null) ? list.getPDFs().size() > 0 : false;
	}

	/**
	 * In order to retain the fragments' data we need to store it.
	 * It detaches the fragments and pushes the data-stores (Bundles) into
	 * the outState to be retrieved later.
	 * 
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if(pager != null)
			{
				list = (EmailListFragment) pagerAdapter.getItem(0);
				email = (EmailFragment) pagerAdapter.getItem(1);
			}
		} else {
			email = (EmailFragment) getSupportFragmentManager()
			.findFragmentById(R.id.email_view_fragment);
			list = (EmailListFragment) getSupportFragmentManager()
			.findFragmentById(R.id.list_fragment);
		}
		// Each fragment's data is copied into a bundle before it is detached. Because onCreate
		// passes null to super, these bundles are the only way the input survives recreation.
		Bundle b = new Bundle();
		if(email != null)
		{
			b = email.saveToBundle(b);
			getSupportFragmentManager().beginTransaction().detach(email).commit();
		}
		Bundle list_store = new Bundle();
		if(list != null)
		{
			list.saveToBundle(list_store);
			getSupportFragmentManager().beginTransaction().detach(list).commit();
		}
		// The back stack is cleared before super saves state, so no popped transaction is
		// restored.
		getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		super.onSaveInstanceState(outState);
		// These bundles are put after super.onSaveInstanceState. They are read back by onCreate in
		// landscape and by PagerAdapter otherwise.
		outState.putBundle(LIST_DATA, list_store);
		outState.putBundle(EMAIL_DATA, b);
	}

	/**
	 * Attaches again the fragments that {@link #onSaveInstanceState(Bundle)} detached, for when
	 * the activity comes back without being recreated. An attached fragment stays as it is.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		if(email != null)
			getSupportFragmentManager().beginTransaction().attach(email).commit();
		if(list != null)
			getSupportFragmentManager().beginTransaction().attach(list).commit();
	}

	/**
	 * Sets the viewpager to the {@link EmailView#list}, if we have a viewpager i.e.
	 * we do not have the landscape view.
	 */
	public void showList() {
		if(pager != null)
			pager.setCurrentItem(0);
	}
	
	/**
	 * Sets the viewpager to the {@link EmailView#email} Fragment, if we have a viewpager i.e.
	 * we do not have the landscape view.
	 */
	public void showEmail() {
		if(pager != null)
			pager.setCurrentItem(1);
	}
	
	
	/**
	 * Sets up a new {@link DefaultHttpClient} that uses the platform's {@link SSLSocketFactory}
	 * with certificate and hostname verification for https. Falls back to a default client
	 * if the setup fails.
	 */
	public HttpClient getNewHttpClient() {
        try {
            // The platform default factory checks the server certificate and host name on https.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A thread-safe manager is used because the client runs on the AsyncTask background
            // thread.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If setup throws, the default client is used, which has its own default scheme
            // registry.
            return new DefaultHttpClient();
        }
    }
	/**
	 * Send POST data in background.
	 * The result is 0 if the server response has the status 0, otherwise 1.
	 * On success the edit-fields are cleared and a confirmation is shown,
	 * otherwise a server error is shown.
	 */
	private class SendPostData extends AsyncTask<JSONObject, String, Long> {
		ByteArrayOutputStream out;
		@Override
		protected Long doInBackground(JSONObject... params) 
		{
			HttpClient httpclient = getNewHttpClient();
			HttpPost httppost =  new HttpPost(GlobalConfig.getSendEmail());
			// NO_WRAP keeps the Base64 value on one line; a line break would end the header early.
			// For example "u:p" is sent as "Basic dTpw".
			httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(GlobalConfig.getAuthString().getBytes(), Base64.NO_WRAP));
			httppost.addHeader("Accept-Encoding","UTF-8");
			
			HttpResponse response;
			try {
				MY_DEBUG.LOG(this.getClass(),params[0].toString(4));
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("data", params[0].toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// Execute HTTP Post Request
				response = httpclient.execute(httppost);
			
				out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				this.publishProgress(out.toString());
				MY_DEBUG.LOG(this.getClass(),"Email server response: " + this.out.toString());
				// Only a status of 0 counts as success: {"status":0} gives 0, while {"status":1} or a
				// body that is no JSON object with a status gives 1.
				return (out != null && new JSONObject(out.toString()).getInt("status") == 0) ? (long) 0 : (long) 1;
			} catch (ClientProtocolException e) {
				MY_DEBUG.print(e);
			} catch (IOException e) {
				MY_DEBUG.print(e);
			} catch (JSONException e) {
				MY_DEBUG.print(e);
			}
			// Every caught exception yields 1, which shows the server error dialog.
			return (long) 1;
		}
		
		public void setOut(ByteArrayOutputStream out)
		{
			this.out = out;
		}
		
		@Override
		protected void onProgressUpdate(String...progress)
		{
		}

		@Override
		protected void onPostExecute(Long result) {
			sending = false;
			if(result == 0) // status ok
			{
				// In landscape the fragments are looked up again because the fields may point to
				// instances from before a recreation.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					email = (EmailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.email_view_fragment);
					if(list == null)
						list = (EmailListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
					if (list == null)
						list = (EmailListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT);
				} 
				// The fields are cleared and the confirmation is shown only when an email fragment
				// is found. The list is refreshed independently below.
				if (email != null) {
					email.clearFields();
					AlertDialog alertDialog;
		        	alertDialog = new AlertDialog.Builder(EmailView.this).create();
		        	alertDialog.setTitle(getString(R.string.Emailversendet));
		    		alertDialog.setCancelable(true);
		        	alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				if(email != null)
		    				{
		    					// The send button is re-enabled only by the OK button. Dismissing
		    					// the cancelable dialog with back leaves it unchanged.
		    					email.setSendButtonEnable(true);
		    				}
		    				dialog.dismiss();
		    			}
		    		});
		        	alertDialog.show();
				}
				if (list != null)
					list.setup(EmailView.this);
			} 
			else 
			{
				AlertDialog alertDialog;
	        	alertDialog = new AlertDialog.Builder(EmailView.this).create();
	        	alertDialog.setTitle(getString(R.string.serverError));
	    		alertDialog.setCancelable(true);
	        	alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				if(email != null)
	    				{
	    					email.setSendButtonEnable(true);
	    				}
	    				dialog.dismiss();
	    			}
	    		});
	        	alertDialog.show();
			}
		}
	}

	public class PagerAdapter extends FragmentPagerAdapter {

		private Fragment list, email;

		public PagerAdapter(FragmentManager fragmentManager, Bundle savedInstanceState) {
			super(fragmentManager);
			// Both fields are always null at this point, so new fragments are always created. The
			// saved bundles become their arguments.
			if (list == null) {
				list = new EmailListFragment();
				if(savedInstanceState != null)
					list.setArguments(savedInstanceState.getBundle(LIST_DATA));
			}
			if (email == null)
			{
				email = new EmailFragment();
				if(savedInstanceState != null)
					email.setArguments(savedInstanceState.getBundle(EMAIL_DATA));
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 are valid, matching getCount of 2. Any other position returns
			// null.
			return (position == 0 )? list: ( position == 1 ? email : null);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public int getViewId() {
		return VIEW_ID;
	}

	public static int VIEW_ID = 6;
}
