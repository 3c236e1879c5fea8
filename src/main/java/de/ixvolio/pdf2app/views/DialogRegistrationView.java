/*
 * Builds the registration form by inflating register_dialog, then narrows it to 90 percent of the
 * display width on normal-size portrait screens. It keeps references to the name, email, password
 * and repeated-password fields and to the register button. It also sets the ichhabe text from an
 * HTML string resource.
 */
package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixvolio.wintech.R;

public class DialogRegistrationView extends LinearLayout {
	private EditText vornameET;
	private EditText nachnameET;
	private EditText emailET;
	private EditText passwordAgainEt;
	private Button registerButton;
	private EditText passwordET;
	private TextView ichHabe;
	private Context context;
	
	/**
	 * Inflates nothing, so every field and the context stay null; only the two-argument
	 * constructor, used for XML inflation, builds the form.
	 */
	public DialogRegistrationView(Context context) {
			super(context);
	}
	
	public DialogRegistrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	this.context = context;
	
		LayoutInflater WLI = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			WLI.inflate(R.layout.register_dialog, this, true);
			
			LinearLayout mainLayout =(LinearLayout) findViewById(R.id.mainLayoutRegistration);
			// on normal sized screens in portrait, use 90% of the display width
			if(((this.getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) ==
					Configuration.SCREENLAYOUT_SIZE_NORMAL) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// getLayoutParams returns the type supplied by mainLayoutRegistration's parent, so
				// the cast holds only while that parent is a FrameLayout.
				android.widget.FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Example: a display 720 pixels wide gives 720*9/10 = 648 pixels.
				layoutParams.width = metrics.widthPixels*9/10;
				mainLayout.setLayoutParams(layoutParams);
		        }
			 
			// These lookups search only below mainLayout, so each id must sit inside
			// mainLayoutRegistration or the field ends up null.
			registerButton = (Button) mainLayout.findViewById(R.id.register_dialog_registration_button);
			vornameET = (EditText) mainLayout.findViewById(R.id.register_dialog_first_name_edit_text);
			nachnameET = (EditText) mainLayout.findViewById(R.id.register_dialog_last_name__edit_text);
			emailET = (EditText) mainLayout.findViewById(R.id.register_dialog_email_address_edit_text);
			passwordET = (EditText) mainLayout.findViewById(R.id.register_dialog_password_edit_text);
			passwordAgainEt = (EditText) mainLayout.findViewById(R.id.register_dialog_again_password_edit_text);
			ichHabe = (TextView) mainLayout.findViewById(R.id.ichhabe);
			// Html.fromHtml turns the markup in register_confirm_new into styled text, so tags
			// show as formatting rather than as literal characters.
			ichHabe.setText(Html.fromHtml(getResources().getString(R.string.register_confirm_new)));
	}
}
