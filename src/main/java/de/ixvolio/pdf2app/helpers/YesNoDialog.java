package de.ixvolio.pdf2app.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.ixvolio.wintech.R;

/**
 * A dialog with a "yes" and a "no" button that reports the choice to the
 * calling activity
 */
public class YesNoDialog extends DialogFragment {
	/**
	 * These keys name the same three values in the fragment arguments and in the saved instance
	 * state, so both must stay in step.
	 */
	private static final String TITLE = "title";
	private static final String TYPE = "type";
	private static final String ARGS = "args";
	/**
	 * An interface declaring methods that will be called
	 * if the user clicks yes or no
	 */
	public interface YesNoListener {
		/**
		 * Is being called when the "yes" button was tapped
		 * 
		 * @param type
		 *            an integer value that is being set to
		 *            differentiate between several YesNoDialogs
		 *            that could get started from the same activity
		 * @param args
		 *            optional for the "yes" operation
		 * @return 0 for normal dismissal; anything else in order to keep the dialog
		 */
		public int yesPressed(int type, Bundle args);

		/**
		 * Is being called when the "no" button was tapped
		 * 
		 * @param type
		 *            an integer value that is being set to
		 *            differentiate between several YesNoDialogs
		 *            that could get started from the same activity
		 * @param args
		 *            optional for the "no" operation
		 * @return 0 for normal dismissal; anything else in order to keep the dialog
		 */
		public int noPressed(int type, Bundle args);
	}

	/**
	 * Creates a new YesNoDialog.
	 * 
	 * @param title
	 *            the description message
	 * @param type
	 *            an integer value to differentiate between several
	 *            YesNoDialog that get started from the same activity
	 * @return a created YesNoDialog
	 */
	public static DialogFragment newInstance(int title, int type) {
		// Without extras the listener callbacks receive null as their args bundle.
		return newInstance(title, type, null);
	}

	/**
	 * Creates a new YesNoDialog.
	 * 
	 * @param title
	 *            the description message
	 * @param type
	 *            an integer value to differentiate between several
	 *            YesNoDialog that get started from the same activity
	 * @param inargs
	 *            {@link Bundle} with extras if your calling activity needs
	 *            additional info
	 * @return a created YesNoDialog
	 */
	public static DialogFragment newInstance(int title, int type, Bundle inargs) {
		// The values travel in the fragment arguments rather than in fields, because the framework
		// re-creates the fragment through the no-argument constructor and restores only its
		// arguments.
		YesNoDialog frag = new YesNoDialog();
		Bundle args = new Bundle();
		args.putInt(TITLE, title);
		args.putInt(TYPE, type);
		// The extras bundle is stored as given and may be null; the listener then receives null.
		args.putBundle(ARGS, inargs);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getArguments() == null && savedInstanceState != null) {
			this.getArguments().putInt(TITLE, savedInstanceState.getInt(TITLE));
			this.getArguments().putInt(TYPE, savedInstanceState.getInt(TYPE));
			this.getArguments().putBundle(ARGS,
					savedInstanceState.getBundle(ARGS));
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The title is a string resource id that is shown as the dialog message, not as a header.
		int title = getArguments().getInt(TITLE, 0);
		// The theme wrapper applies the dialog style to the builder without changing the
		// activity's own theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
				R.style.dialogsWhiteHeaderTexts);
		return new AlertDialog.Builder(ctw)
				.setMessage(title)
				.setNegativeButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The hosting activity must implement YesNoListener, otherwise
								// this cast throws ClassCastException on tap.
								int pressedYes = ((YesNoListener) getActivity())
										.yesPressed(
												YesNoDialog.this
														.getArguments()
														.getInt(TYPE),
												YesNoDialog.this.getArguments()
														.getBundle(ARGS));
								// The dialog is dismissed here only when the listener returns 0.
								if (pressedYes == 0) {
									dialog.dismiss();
								}
							}
						})
				.setPositiveButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The extras bundle is handed to the listener as stored, so both
								// buttons see the same instance.
								int pressedNo = ((YesNoListener) getActivity())
										.noPressed(
												YesNoDialog.this
														.getArguments()
														.getInt(TYPE),
												YesNoDialog.this.getArguments()
														.getBundle(ARGS));
								if (pressedNo == 0) {
									dialog.dismiss();
								}
							}
						}).create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The arguments are copied into the saved state under the same keys that onCreate reads.
		outState.putInt(TITLE, getArguments().getInt(TITLE));
		outState.putInt(TYPE, getArguments().getInt(TYPE));
		outState.putBundle(ARGS, getArguments().getBundle(ARGS));
	}
}
