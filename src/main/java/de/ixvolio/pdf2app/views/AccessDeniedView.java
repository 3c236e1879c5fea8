/*
 * Inflates the access_denied_view layout into this LinearLayout, whether the view is created from
 * code or from XML.
 */
package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.ixvolio.wintech.R;

public class AccessDeniedView  extends LinearLayout {

	public AccessDeniedView(Context context) {
		super(context);
		LayoutInflater WLI = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root with attachToRoot true adds the inflated children directly under
		// this layout.
		WLI.inflate(R.layout.access_denied_view, this, true);
	}
	
	public AccessDeniedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater WLI = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WLI.inflate(R.layout.access_denied_view, this, true);
	}
}
