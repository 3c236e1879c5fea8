/*
 * A dialog with no title that leaves the window behind it undimmed and shows the search_view
 * layout; touching the foundlist view hides the soft keyboard.
 */
package de.ixvolio.pdf2app.views;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.ixvolio.wintech.R;

public class SearchDialog extends Dialog {
	private Context context;

	public SearchDialog(Context context) {
		this(context, null, null);
	}

	public SearchDialog(Context context, String message) {
		this(context, message, null);
	}

	public SearchDialog(Context context, String message, String title) {
		super(context);
		this.context = context;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_view);

		findViewById(R.id.foundlist).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager) SearchDialog.this.context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Returns true, consuming the touch, only when the keyboard was actually
						// hidden; otherwise the list gets the touch.
						return imm.hideSoftInputFromWindow(v.getWindowToken(),
								0);
					}
				});
	}

	public void setPosition(int x, int y) {
		WindowManager.LayoutParams WMLP = this.getWindow().getAttributes();
		WMLP.x = x;
		WMLP.y = y;
		// Width is fixed at 400 pixels.
		WMLP.width = 400;
		this.getWindow().setAttributes(WMLP);
	}
}
