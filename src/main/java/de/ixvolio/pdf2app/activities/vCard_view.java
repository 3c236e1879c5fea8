/*
 * Lets the user edit nine business-card fields and stores them in a private SharedPreferences file
 * named after the application id. onCreate picks a layout by screen width, binds the fields and
 * fills them through restoreVCard. On save it rejects a form where every field is empty, or a
 * non-empty email that fails the pattern. Otherwise saveVCard writes the fields and the save flag
 * is set. The nested GetVCardData reads the same file and keys from any Context and turns the
 * values into JSON, so the file name and key constants must match between the activity and the
 * nested class.
 */
package de.ixvolio.pdf2app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.ixvolio.pdf2app.actionBars.ActionBarVCard;
import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.wintech.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which holds all the Data for the user's vCard
 */
public class vCard_view extends ActionBarVCard{
	EditText firstName, company, email, phone, lastName, position, mobile, fax, internet;
	Button speichernButton;
	SharedPreferences.Editor vCardDataEditor;
	/**
	 * Static, so it is shared by all instances; it is assigned in onCreate before anything reads
	 * it.
	 */
	static SharedPreferences vCardData;
	/**
	 * Hold the values last read by restoreVCard.
	 */
	String firstNamePref, companyPref, emailPref, phonePref, lastNamePref, positionPref, mobilePref, faxPref, internetPref;
	boolean vCardFlag = false;
	private static final String SHAREDDATA="SHAREDDATA";
	private static final String FIRSTNAME="FIRSTNAME";
	private static final String COMPANY="COMPANY";
	private static final String PHONE="PHONE";
	private static final String EMAIL="EMAIL";
	private static final String MOBILE="MOBILE";
	private static final String LASTNAME="LASTNAME";
	private static final String POSITION="POSITION";
	private static final String FAX="FAX";
	private static final String INTERNET="INTERNET";
	/**
	 * Key of the flag recording that the card has been saved. GetVCardData.isEmpty(Context) reads
	 * it.
	 */
	private static final String VCARDFLAG = "vCardFlag";

	/**
	 * Snapshot of the field texts taken by the last saveVCard.
	 */
	String firstNameData, companyData, phoneData, emailData, mobileData, lastNameData, internetData, faxData, positionData;
	int height=0, width=0;
	AlertDialog alertDialog;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, which follows
		// below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setTheme(R.style.mytheme);

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;
		width = dm.widthPixels;

		// Width is in physical pixels for the current orientation. A 480×800 screen in portrait
		// gets the compact layout, while the same screen in landscape (800 wide) gets the full
		// one.
		if(width<=480){
			setContentView(R.layout.vcardsmallsize);
		}else{
			setContentView(R.layout.vcard_view);
		}

		// Both layouts must contain the container and all the field ids looked up below.
		final LinearLayout container = (LinearLayout)findViewById(R.id.container);
		//hide the keyboard when container is tapped
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {  
					final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Consumes every touch on the container itself.
				return true;
			}
		});

		// The file name is the application id as a decimal string, the same name GetVCardData
		// opens.
		vCardData = getSharedPreferences(Integer.toString(GlobalConfig.getAPPLICATION_ID()), MODE_PRIVATE);
		vCardDataEditor = vCardData.edit();

		firstName = (EditText) findViewById(R.id.first_name_edit_text);
		company = (EditText) findViewById(R.id.company_edit_text);
		phone	= (EditText) findViewById(R.id.phone_edit_text);
		email = (EditText) findViewById(R.id.e_mail_edit_text);
		mobile = (EditText) findViewById(R.id.mobile_edit_text);
		lastName = (EditText) findViewById(R.id.last_name_edit_text);
		position = (EditText) findViewById(R.id.position_edit_text);
		fax		 = (EditText) findViewById(R.id.fax_edit_text);
		internet = (EditText) findViewById(R.id.internet_edit_text);
		speichernButton = (Button)findViewById(R.id.speichern_button);

		// Must run after the fields are bound, because it writes into them.
		restoreVCard();

		speichernButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Only an exactly empty text counts here, so a field holding just a space passes
				// this check. When every field is empty a dialog is shown and nothing is saved.
				if( firstName.getText().toString().equals("") && 
						company.getText().toString().equals("") &&
						phone.getText().toString().equals("") &&
						email.getText().toString().equals("") &&
						mobile.getText().toString().equals("") &&
						lastName.getText().toString().equals("") &&
						position.getText().toString().equals("") &&
						fax.getText().toString().equals("") &&
						internet.getText().toString().equals("") ){

					alertDialog = new AlertDialog.Builder(vCard_view.this).create();
					alertDialog.setTitle(R.string.vCard_is_empty);
					alertDialog.setCancelable(true);
					alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				else
				{
					boolean error = false;

					if(!email.getText().toString().equals("")&&!email.getText().toString().matches("\\b[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\\b")){
						error = true;
					}

					// saveVCard commits the fields, then the flag is committed separately, and
					// finish closes the screen.
					if(error==false) {
						saveVCard();
						vCardFlag = true;
						vCardDataEditor.putBoolean(VCARDFLAG, vCardFlag);
						vCardDataEditor.commit();

						finish();
					} else {	       
						alertDialog = new AlertDialog.Builder(vCard_view.this).create();
						alertDialog.setTitle(R.string.error_in_vcard);
						alertDialog.setMessage(getString(R.string.error_in_vcard)+":\n Email Fehlen.");
						alertDialog.setCancelable(true);
						alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								alertDialog.dismiss();
							}
						});
						alertDialog.show();
					}

				}

			}
		});

	}

	/**
	 * Copies each field's text into its Data field, then writes all nine under their keys in one
	 * commit.
	 */
	public void saveVCard(){
		firstNameData = firstName.getText().toString();
		companyData = company.getText().toString();
		phoneData  = phone.getText().toString();
		emailData = email.getText().toString();
		mobileData = mobile.getText().toString();
		lastNameData = lastName.getText().toString();
		positionData = position.getText().toString();
		faxData = fax.getText().toString();
		internetData = internet.getText().toString();

		vCardDataEditor.putString(FIRSTNAME, firstNameData);
		vCardDataEditor.putString(COMPANY, companyData);
		vCardDataEditor.putString(PHONE, phoneData);
		vCardDataEditor.putString(EMAIL, emailData);
		vCardDataEditor.putString(MOBILE, mobileData);
		vCardDataEditor.putString(LASTNAME, lastNameData);
		vCardDataEditor.putString(POSITION, positionData);
		vCardDataEditor.putString(FAX, faxData);
		vCardDataEditor.putString(INTERNET, internetData);

		vCardDataEditor.commit();
	}

	/**
	 * Missing keys read as empty strings, so a first run shows a blank form.
	 */
	public void restoreVCard(){

		firstNamePref = vCardData.getString(FIRSTNAME, "");
		companyPref = vCardData.getString(COMPANY, "");
		phonePref = vCardData.getString(PHONE, "");
		emailPref = vCardData.getString(EMAIL, "");
		mobilePref = vCardData.getString(MOBILE, "");
		lastNamePref = vCardData.getString(LASTNAME, "");
		positionPref = vCardData.getString(POSITION, "");
		faxPref = vCardData.getString(FAX,"");
		internetPref = vCardData.getString(INTERNET, "");

		firstName.setText(firstNamePref);
		company.setText(companyPref);
		phone.setText(phonePref);
		email.setText(emailPref);
		mobile.setText(mobilePref);
		lastName.setText(lastNamePref);
		position.setText(positionPref);
		fax.setText(faxPref);
		internet.setText(internetPref);

	}

	/**
	 * Holder for the stored card, usable without the activity. The no-argument constructor leaves
	 * every field null until getDataFromPreferences or the setters fill them.
	 */
	public static class GetVCardData {
		String firstNamePref, companyPref, emailPref, phonePref, lastNamePref, positionPref, mobilePref, faxPref, internetPref;

		public GetVCardData() {}

		public GetVCardData(final Context ctx) {
			getDataFromPreferences(ctx);
		}

		public void getDataFromPreferences(final Context ctx) {
			final SharedPreferences shared = ctx.getSharedPreferences(Integer.toString(GlobalConfig.getAPPLICATION_ID()), Context.MODE_PRIVATE);

			firstNamePref = shared.getString(FIRSTNAME, "");
			companyPref = shared.getString(COMPANY, "");
			phonePref = shared.getString(PHONE, "");
			emailPref = shared.getString(EMAIL, "");
			mobilePref = shared.getString(MOBILE, "");
			lastNamePref = shared.getString(LASTNAME, "");
			positionPref = shared.getString(POSITION, "");
			faxPref = shared.getString(FAX, "");
			internetPref = shared.getString(INTERNET, "");
		}

		/**
		 * Builds a new object with the output keys; the last name goes out as "surname". org.json
		 * drops a key whose value is null, so unset fields are left out.
		 */
		public JSONObject toJSON() {
			final JSONObject vcard = new JSONObject();
			try {
				vcard.put("firstname", firstNamePref);
				vcard.put("company", companyPref);
				vcard.put("email", emailPref);
				vcard.put("phone", phonePref);
				vcard.put("mobile", mobilePref);
				vcard.put("surname", lastNamePref);
				vcard.put("position", positionPref );
				vcard.put("fax", faxPref);
				vcard.put("internet", internetPref);
			}catch (final JSONException e) {
				MY_DEBUG.print(e);
			}
			return vcard;
		}
		
		/**
		 * Judged by the save flag, not by content: it returns true until a save through the
		 * activity has stored the flag as true.
		 */
		public static boolean isEmpty(final Context ctx) {
			return !ctx.getSharedPreferences(Integer.toString(GlobalConfig.getAPPLICATION_ID()), Context.MODE_PRIVATE).getBoolean(VCARDFLAG, false);
		}
		/**
		 * Judged by content: false as soon as any field is non-null and non-empty. For example,
		 * only a fax number set gives false.
		 */
		public boolean isEmpty(){
			return  !((firstNamePref != null && firstNamePref.length() > 0) ||
					(companyPref != null && companyPref.length() > 0) ||
					(emailPref != null && emailPref.length() > 0) ||
					(phonePref != null && phonePref.length() > 0) ||
					(mobilePref !=  null && mobilePref.length() > 0) ||
					(lastNamePref != null && lastNamePref.length() > 0) ||
					(positionPref != null && positionPref.length() > 0) ||
					(faxPref != null && faxPref.length() > 0) ||
					(internetPref != null && internetPref.length() > 0));
		}

		public String getFirstNamePref() {
			return firstNamePref;
		}

		public void setFirstNamePref(final String firstNamePref) {
			this.firstNamePref = firstNamePref;
		}

		public String getCompanyPref() {
			return companyPref;
		}

		public void setCompanyPref(final String companyPref) {
			this.companyPref = companyPref;
		}

		public String getPhonePref() {
			return phonePref;
		}

		public void setPhonePref(final String phonePref) {
			this.phonePref = phonePref;
		}

		public String getEmailPref() {
			return emailPref;
		}

		public void setEmailPref(final String emailPref) {
			this.emailPref = emailPref;
		}

		public String getMobilePref() {
			return mobilePref;
		}

		public void setMobilePref(final String mobilePref) {
			this.mobilePref = mobilePref;
		}

		public String getLastNamePref() {
			return lastNamePref;
		}

		public void setLastNamePref(final String lastNamePref) {
			this.lastNamePref = lastNamePref;
		}

		public String getPositionPref() {
			return positionPref;
		}

		public void setPositionPref(final String positionPref) {
			this.positionPref = positionPref;
		}

		public String getFaxPref() {
			return faxPref;
		}

		public void setFaxPref(final String faxPref) {
			this.faxPref = faxPref;
		}

		public String getInternetPref() {
			return internetPref;
		}

		public void setInternetPref(final String internetPref) {
			this.internetPref = internetPref;
		}
		
		/**
		 * Writes the same keys as toJSON into the caller's object, replacing any existing values
		 * under those names.
		 */
		public void addTo(final JSONObject vcard){
			try {
				vcard.put("firstname", firstNamePref);
				vcard.put("company", companyPref);
				vcard.put("email", emailPref);
				vcard.put("phone", phonePref);
				vcard.put("mobile", mobilePref);
				vcard.put("surname", lastNamePref);
				vcard.put("position", positionPref );
				vcard.put("fax", faxPref);
				vcard.put("internet", internetPref);
			}catch (final JSONException e) {
				MY_DEBUG.print(e);
			}
		}

	} 

}
