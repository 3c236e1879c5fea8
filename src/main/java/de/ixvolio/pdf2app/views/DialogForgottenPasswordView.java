/*
 * Inflates the forgotten_password_dialog layout and, on normal-size screens in portrait, narrows
 * its main layout to 90 percent of the display width. Only the constructor that takes an
 * AttributeSet does this; the one-argument constructor leaves the view empty and the context field
 * null.
 */
package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.ixvolio.wintech.R;

public class DialogForgottenPasswordView extends LinearLayout{

	private Context context;
	
	public DialogForgottenPasswordView(Context context) {
		super(context);
		
	}
	
	public DialogForgottenPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater WLI = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WLI.inflate(R.layout.forgotten_password_dialog, this, true);
		LinearLayout mainLayout =(LinearLayout) findViewById(R.id.mainLayoutForgottenPassword);
		
		// on normal sized screens in portrait, use 90% of the display width
		if(((this.getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK) ==
			Configuration.SCREENLAYOUT_SIZE_NORMAL) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The cast needs mainLayoutForgottenPassword's parent in the layout to be a
			// FrameLayout, otherwise it throws ClassCastException.
			android.widget.FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Multiplying before dividing keeps integer precision: a width of 1080 pixels gives
			// 1080*9/10 = 972.
			layoutParams.width = metrics.widthPixels*9/10;
			mainLayout.setLayoutParams(layoutParams);
        }
	}
	
}
