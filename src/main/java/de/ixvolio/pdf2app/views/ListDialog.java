package de.ixvolio.pdf2app.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import de.ixvolio.wintech.R;

public class ListDialog extends Dialog {
	
	public interface ListDialogCallbackListener {
		public void onListDialogClosed();
	}
	
	/**
	 * mother activity
	 */
	private ListDialogCallbackListener callback;
	
	public ListDialog(Context context) {
		this(context, null, null);
		
		callback = (ListDialogCallbackListener) context;
	}
	
	public ListDialog(Context context, String message) {
		this(context, message, null);
		callback = (ListDialogCallbackListener) context;
	}
	
	public ListDialog(Context context, String message, String heading) {
		super(context);
		callback = (ListDialogCallbackListener) context;
		// don't dim the content behind the dialog
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.spinner_list);

	}
	
	public void setPosition(int x, int y) {
		// set dialog position so it appears at the list selector position
		WindowManager.LayoutParams WMLP = getWindow().getAttributes();
	    WMLP.x = x;//x position
	    WMLP.y = y;//y position
	    WMLP.width=400;
	    getWindow().setAttributes(WMLP);
	}

	@Override
	protected void onStop() {
		callback.onListDialogClosed();
		super.onStop();
	}
	
	
}
