/*
 * Runs an email form inside its host activity, which must be an EmailView that also implements
 * EmailFragmentCallback. onCreateView picks a layout by screen size and restores the fields from a
 * pending bundle, the fragment arguments or saved state. It fills the three address rows from
 * per-user Settings and writes every later edit back there. A handler re-runs checkIfCanSendMail
 * every 200 ms to switch the send button on or off. A send click checks the network, splits and
 * validates all addresses, and asks the callback whether an attachment is chosen; then, possibly
 * after a confirm dialog for empty fields, it hands the mail to EmailView.sendMail.
 */
package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.config.GlobalConfig;
import de.ixvolio.pdf2app.helpers.EMAIL_ADDRESS;
import de.ixvolio.pdf2app.helpers.Settings;
import de.ixvolio.pdf2app.views.SwitchView;
import de.ixvolio.wintech.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailFragment extends Fragment {

	/**
	 * Implemented by the host activity. The result of onSendClicked is read as whether an
	 * attachment is chosen, and false stops the send with a dialog.
	 */
	public interface EmailFragmentCallback {
		public boolean onSendClicked();
	}

	public static final String EMAIL_PATTERN = "\\b[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\\b";
	/** addresses in the first field, split on commas, semicolons and spaces as the send button does */
	private static final String EMAILS_PATTERN = EMAIL_PATTERN + "([, ;]+" + EMAIL_PATTERN + ")*";

	EditText email_edit_text_address;
	EditText email_edit_text_address1;
	EditText email_edit_text_address2;

	EditText email_edit_text_topic;
	EditText email_edit_text_content;

	SwitchView check_box_email_send_vCard;

	TextView check_box_email_send_vCard_text;
	/**
	 * Whether the vCard goes with the mail. The click handlers, fillData and clearFields keep it
	 * equal to the switch, and it is passed to sendMail.
	 */
	protected boolean sendVcard;

	EmailFragmentCallback callback;

	Button send_button;

	/**
	 * Bundle keys shared by saveToBundle and fillData, so a bundle written by one is restored by
	 * the other.
	 */
	private static final String VCARD = "vcard";

	private static final String CONTENTS = "contents";

	private static final String TITLE = "title";

	private static final String ADDRESS = "address";

	private static final String TERMS = "terms";

	/**
	 * Bundle handed in through setData; when set, onCreateView uses it instead of the arguments or
	 * the saved state.
	 */
	private Bundle data;

	private Button pdfsButton;

	boolean check_email = true;

	AlertDialog alertDialog;

	/**
	 * Private "SHAREDDATA" preferences, read for the "FirstTimeRunning" flag that decides whether
	 * the first address row gets a default address.
	 */
	SharedPreferences shared;

	/** runs the 200 ms send button check until the fragment is destroyed */
	private final Handler h = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements EmailFragmentCallback, so a
		// wrong host fails at attach time.
		callback = (EmailFragmentCallback) activity;
	}

	protected boolean arrowIsTouched;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;

		DisplayMetrics dm = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		shared = this.getActivity().getSharedPreferences("SHAREDDATA", Activity.MODE_PRIVATE);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Both sides must exceed 480 pixels for the full layout; a 480x800 screen gets the small
		// one. Both layouts must hold every view id looked up below, since the results are used
		// without null checks.
		if (width > 480 && height > 480) {
			rootView = inflater.inflate(R.layout.email_fragment_view, container, false);

		} else {
			rootView = inflater.inflate(R.layout.email_fragment_view_small, container, false);
		}

		// A view made anew replaces the check started for the one before.
		h.removeCallbacksAndMessages(null);

		// Re-check every 200 ms whether the send button may be enabled
		h.postDelayed(new Runnable() {
			// Reposts itself on each run, so the check repeats until onDestroy clears the handler.
			public void run() {
				checkIfCanSendMail();
				h.postDelayed(this, 200);
			}
		}, 200);

		LinearLayout rootViewLayout = (LinearLayout) rootView.findViewById(R.id.container);

		// A touch down on the background hides the soft keyboard. Returning true consumes the
		// touch, so the layout keeps getting the rest of the gesture.
		rootViewLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return true;
			}
		});

		check_box_email_send_vCard_text = (TextView) rootView.findViewById(R.id.check_email_send_vCard_text_view);

		check_box_email_send_vCard = (SwitchView) rootView.findViewById(R.id.check_email_send_vCard_image_button);

		send_button = (Button) rootView.findViewById(R.id.email_sendbutton);

		email_edit_text_address = (EditText) rootView.findViewById(R.id.email_address_edit_text);

		email_edit_text_address1 = (EditText) rootView.findViewById(R.id.email_address_edit_text1);
		email_edit_text_address2 = (EditText) rootView.findViewById(R.id.email_address_edit_text2);

		email_edit_text_topic = (EditText) rootView.findViewById(R.id.email_topic_edit_view);

		email_edit_text_content = (EditText) rootView.findViewById(R.id.email_text_edit_view);

		send_button.setEnabled(false);

		// Both views carry the switch id as tag; saveToBundle stores the switch state only when
		// this tag is present.
		check_box_email_send_vCard.setTag(Integer.valueOf(R.id.check_email_send_vCard_image_button));
		check_box_email_send_vCard_text.setTag(Integer.valueOf(R.id.check_email_send_vCard_image_button));

		pdfsButton = (Button) rootView.findViewById(R.id.choosePdfs);

		// The PDF chooser button is only wired in portrait, and its click asks the EmailView host
		// to show its list.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			pdfsButton.setVisibility(View.VISIBLE);
			pdfsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((EmailView) getActivity()).showList();
				}
			});
		}

		// With no vCard data the switch cannot be clicked and its label is greyed. The click
		// listeners below are not added and fillData leaves the switch alone, so sendVcard stays
		// false.
		boolean vcardEmpty = vCard_view.GetVCardData.isEmpty(this.getActivity());

		if (vcardEmpty) {
			check_box_email_send_vCard.setClickable(false);
			check_box_email_send_vCard_text.setTextColor(Color.GRAY);
		}

		sendVcard = false;

		// Only one source is applied, in this order: a bundle from setData, then the fragment
		// arguments, then the saved state.
		Bundle bundle = null;

		if (data != null) {
			bundle = data;
		} else if (getArguments() != null) {
			bundle = getArguments();
		} else if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}

		/** call fillData() only if bundle != null **/
		if (bundle != null) {
			fillData(bundle, vcardEmpty);
		}

		if (!vcardEmpty) {
			check_box_email_send_vCard.setOnClickListener(new OnClickListener() {
				@Override
					public void onClick(View view) {
					SwitchView mySwitch = (SwitchView) view;

					// The new state is the inverse of the current one, and sendVcard follows it.
					boolean bReturnValue = !mySwitch.isSwitchOn();
					mySwitch.toggle(bReturnValue);
					if (bReturnValue) {
						sendVcard = true;
					} else {
						sendVcard = false;
					}
				}
			});

			check_box_email_send_vCard_text.setOnClickListener(new OnClickListener() {
				@Override
					public void onClick(View view) {
					// Tapping the label toggles the same switch, so both views stay in step with
					// sendVcard.
					boolean bReturnValue = !check_box_email_send_vCard.isSwitchOn();
					check_box_email_send_vCard.toggle(bReturnValue);
					if (bReturnValue) {
						sendVcard = true;
					} else {
						sendVcard = false;
					}
				}
			});
		}

		// Each row is filled from Settings before its watcher is added, so loading a stored
		// address does not write it back. For the first row this replaces any address fillData set
		// from the bundle above.
		setEmailAddressForRow(email_edit_text_address, EMAIL_ADDRESS.FIRST_ROW);

		email_edit_text_address.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				Pattern pattern = Pattern.compile(EMAIL_PATTERN);
				Matcher matcher = pattern.matcher(email_edit_text_address.getText().toString());
				// If the email address matches EMAIL_PATTERN and the field is not empty
				if (matcher.matches() && s.length() > 0) {
					check_email = false;

					if (check_box_email_send_vCard.isSwitchOn() == true) {
						send_button.setEnabled(true);
					}
				} else {
					check_email = true;
					send_button.setEnabled(true);
				}
				// Any edit of the first row clears the first-run flag, so setEmailAddressForRow no
				// longer puts the default address into an empty row. The text is then stored for
				// the current user.
				shared.edit().putBoolean("FirstTimeRunning", false).commit();
				saveEmailInSettings(s, EMAIL_ADDRESS.FIRST_ROW);
			}
		});

		setEmailAddressForRow(email_edit_text_address1, EMAIL_ADDRESS.SECOND_ROW);
		email_edit_text_address1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including clearing the row, is stored straight away for the
				// current user.
				saveEmailInSettings(s, EMAIL_ADDRESS.SECOND_ROW);
			}
		});

		setEmailAddressForRow(email_edit_text_address2, EMAIL_ADDRESS.THIRD_ROW);
		email_edit_text_address2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				saveEmailInSettings(s, EMAIL_ADDRESS.THIRD_ROW);
			}
		});

		// Runs after all rows are filled, since it picks the focus from their contents.
		setFocusOnProperElement();

		/** Listener fuer Sendebutton **/
		send_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a network only a dialog is shown; nothing is validated or sent.
				if (GlobalConfig.checkNetwork(getActivity())) {

					List<String> addresses = new ArrayList<String>();
					List<String> firstEmail = parseEmails(email_edit_text_address.getText().toString());
					addresses.addAll(firstEmail);

					// Rows two and three are each taken whole as one address, and only when not
					// empty.
					List<String> extraEmailAdress = addExtraEmailAdress();

					if (!extraEmailAdress.isEmpty()) {
						for (String itemAress : extraEmailAdress) {
							addresses.add(itemAress);
						}
					}

					String title = email_edit_text_topic.getText().toString();
					String contents = email_edit_text_content.getText().toString();

					// Check for correct email address input format
					String wrongAddress = verifyEmails(addresses);

					if (wrongAddress == null) {
						// onSendClicked is called only once every address has passed, and its
						// result decides whether an attachment is chosen.
						checkFields(addresses, title, contents, callback.onSendClicked());
					} else {
						// Wrong email address format notification
						showWrongAddressFormatDialog(wrongAddress);
					}
				} else {
					// alertDialog is the field the other dialogs also use, and the button
					// dismisses the dialog through that field.
					alertDialog = new AlertDialog.Builder(getActivity()).create();

					alertDialog.setTitle(R.string.check_network_connection_dialog_title);
					alertDialog.setCancelable(true);
					alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();
				}
			}

		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Ends the 200 ms check started in onCreateView.
		h.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Recomputes the send button state from the first address field, the content and the topic. It
	 * only flips the state when it disagrees with the current one, and enables nothing while a mail
	 * is being sent.
	 */
	private void checkIfCanSendMail() {
		if (this.send_button.isEnabled()) {
			if (!this.email_edit_text_address.getText().toString().matches(EMAILS_PATTERN) || this.email_edit_text_content.getText().equals("")
					|| this.email_edit_text_topic.getText().equals("")) {
				this.send_button.setEnabled(false);
			}
		} else {
			// EmailView.sending blocks re-enabling, so the button stays off while a send is
			// running, even when the input is valid.
			if (!((EmailView) getActivity()).sending && this.email_edit_text_address.getText().toString().matches(EMAILS_PATTERN) && !this.email_edit_text_content.getText().equals("")
					&& !this.email_edit_text_topic.getText().equals("")) {
				this.send_button.setEnabled(true);
			}
		}
	}

	private void setFocusOnProperElement() {
		// If the first row has text and a stored first address exists, focus goes to the first
		// empty extra row, or to the topic when all three rows are filled. Otherwise it goes to
		// the first row.
		String user = GlobalConfig.getUser(getActivity());

		String mailAddress = loadEmailAddress(EMAIL_ADDRESS.FIRST_ROW, user);

		if (isEditTextAleardyFilled(email_edit_text_address) && !mailAddress.equals("")) {

			if (!isEditTextAleardyFilled(email_edit_text_address1)) {
				email_edit_text_address1.requestFocus();
			} else if (!isEditTextAleardyFilled(email_edit_text_address2)) {
				email_edit_text_address2.requestFocus();
			} else {
				email_edit_text_topic.requestFocus();
			}
		} else {
			email_edit_text_address.requestFocus();
		}
	}

	private boolean isEditTextAleardyFilled(EditText etText) {
		return !(etText.getText().toString().isEmpty());
	}

	/**
	 * The row is saved under the user from GlobalConfig, so each user keeps their own three rows.
	 */
	private void saveEmailInSettings(Editable etTextString, EMAIL_ADDRESS rowItem) {
		Settings settings = new Settings();
		String user = GlobalConfig.getUser(getActivity());
		settings.setEmailAddressForUser(getActivity(), user, etTextString.toString(), rowItem);
	}

	private void setEmailAddressForRow(EditText etText, EMAIL_ADDRESS rowItem) {
		String user = GlobalConfig.getUser(getActivity());
		String mailAddress = loadEmailAddress(rowItem, user);

		// An empty stored first row gets GlobalConfig's default address only while
		// "FirstTimeRunning" is missing or true. Once the first row has been edited it stays
		// empty. Other rows show whatever is stored.
		if (mailAddress.equals("") && rowItem == EMAIL_ADDRESS.FIRST_ROW && shared.getBoolean("FirstTimeRunning", true)) {
			etText.setText(GlobalConfig.getEmailForApi());
		} else if (mailAddress.equals("") && rowItem == EMAIL_ADDRESS.FIRST_ROW && !shared.getBoolean("FirstTimeRunning", true)) {
			etText.setText("");
		} else {
			etText.setText(mailAddress);
		}

		// Puts the cursor after the loaded text.
		etText.setSelection(etText.length());
	}

	private String loadEmailAddress(EMAIL_ADDRESS row, String user) {
		Settings settings = new Settings();
		return settings.getEmailAddressForUser(getActivity(), user, row);
	}

	protected List<String> addExtraEmailAdress() {

		ArrayList<String> emailExtraList = new ArrayList<String>();

		String address1 = email_edit_text_address1.getText().toString();
		String address2 = email_edit_text_address2.getText().toString();

		if (address1 != null && !address1.isEmpty())
			emailExtraList.add(address1);
		if (address2 != null && !address2.isEmpty())
			emailExtraList.add(address2);

		return emailExtraList;
	}

	/**
	 * Null views are skipped because setData can call this before onCreateView has found them.
	 */
	private void fillData(Bundle bundle, boolean vcardEmpty) {

		if (bundle != null) {
			if (email_edit_text_address != null) {
				email_edit_text_address.setText(bundle.getString(ADDRESS));
			}

			if (email_edit_text_topic != null) {
				email_edit_text_topic.setText(bundle.getString(TITLE));
			}

			if (email_edit_text_content != null) {
				email_edit_text_content.setText(bundle.getString(CONTENTS));
			}

			// The vCard flag is applied only when a vCard exists, which matches the switch being
			// unclickable otherwise.
			if (!vcardEmpty && check_box_email_send_vCard != null) {
				if (bundle.getBoolean(VCARD)) {
					check_box_email_send_vCard.toggle(true);
					sendVcard = true;
				} else {
					check_box_email_send_vCard.toggle(false);
					sendVcard = false;
				}
			}
		}
	}

	private List<String> parseEmails(String emails) {
		return Arrays.asList(emails.split("[, ;]+"));
	}

	/**
	 * Returns the first entry that fails EMAIL_PATTERN, in list order, or null when all pass; an
	 * empty list also gives null.
	 */
	private String verifyEmails(List<String> emails) {
		for (String email : emails) {
			Pattern pattern = Pattern.compile(EMAIL_PATTERN);
			Matcher matcher = pattern.matcher(email);

			// If an email address has the wrong format, return that email
			// address
			// Otherwise return null
			if (!matcher.matches() || email.length() <= 0) {
				return email;
			}
		}
		return null;
	}

	/**
	 * Shows a dialog if an email address has the wrong format
	 * 
	 * @param wrongAddress
	 */
	private void showWrongAddressFormatDialog(String wrongAddress) {
		alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.wrong_email_address_format_dialog_title)
				.setMessage(getResources().getString(R.string.wrong_email_address_format_dialog_message) + wrongAddress)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				}).show();
	}

	/**
	 * Shows a dialog, when one or more mandatory fields are empty
	 * 
	 * @param addresses
	 * @param title
	 * @param contents
	 * @param dialogTitle
	 */
	private void showEmptyFieldDialog(final List<String> addresses, final String title, final String contents, StringBuilder dialogTitle) {
		// Yes disables the send button and sends with the values captured at the click; No only
		// closes the dialog.
		alertDialog = new AlertDialog.Builder(getActivity()).setTitle(dialogTitle).setMessage(R.string.empty_email_field_dialog_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send_button.setEnabled(false);
						((EmailView) getActivity()).sendMail(addresses, title, contents, sendVcard);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				}).show();
	}

	private void showEmptyAttachmentDialog() {
		alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.unselected_email_attachment_dialog_title)
				.setMessage(R.string.unselected_email_attachment_dialog_message)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				}).show();
	}

	/**
	 * Checks, if mandatory fields are filled. If not, the user has to decide, in the dialog, whether to send the mail anyway or not
	 * 
	 */
	private void checkFields(final List<String> addresses, final String title, final String contents, boolean hasAttachment) {
		// A missing attachment ends the send before the empty-field check runs.
		if (!hasAttachment) {
			showEmptyAttachmentDialog();
			return;
		}
		// The dialog title is built from the German field names. If topic and content are both
		// empty, the list is ["Betreff", "Text"]: index 0 is upper-cased at its first letter,
		// index 1 gets " und ", and the result is "Betreff und Text ist leer". If only one is
		// empty, the title is, e.g., "Text ist leer".
		if (title.equals("") || contents.equals("")) {
			ArrayList<String> list = new ArrayList<String>();

			if (title.equals("")) {
				list.add("Betreff");
			}

			if (contents.equals("")) {
				list.add("Text");
			}

			StringBuilder dialogTitle = new StringBuilder();

			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					StringBuilder text = new StringBuilder(list.get(i));
					text = text.replace(0, 1, text.substring(0, 1).toUpperCase());

					dialogTitle.append(text);
				} else if (i == list.size() - 2) {
					dialogTitle.append(", ");
					dialogTitle.append(list.get(i));
				} else {
					dialogTitle.append(" und ");
					dialogTitle.append(list.get(i));
				}
			}

			dialogTitle.append(" ist leer");

			showEmptyFieldDialog(addresses, title, contents, dialogTitle);

			return;
		}

		// The button goes off as the send starts, and the periodic check keeps it off while
		// EmailView reports sending.
		send_button.setEnabled(false);

		((EmailView) getActivity()).sendMail(addresses, title, contents, sendVcard);
	}

	/**
	 * Clears topic, content and the vCard choice but keeps the address rows; always returns true.
	 */
	public boolean clearFields() {
		email_edit_text_topic.setText("");
		email_edit_text_content.setText("");
		check_box_email_send_vCard.toggle(false);
		sendVcard = false;
		send_button.setEnabled(false);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveToBundle(outState);
	}

	/**
	 * Writes only values whose views exist, and returns the same bundle it was given. Before
	 * onCreateView nothing is added, and the vCard state is written only once onCreateView has
	 * tagged the switch.
	 */
	public Bundle saveToBundle(Bundle outState) {
		if (email_edit_text_address != null && email_edit_text_address.getText() != null) {
			outState.putString(ADDRESS, email_edit_text_address.getText().toString());
		}

		if (email_edit_text_topic != null && email_edit_text_topic.getText() != null) {
			outState.putString(TITLE, email_edit_text_topic.getText().toString());
		}

		if (email_edit_text_content != null && email_edit_text_content.getText() != null) {
			outState.putString(CONTENTS, email_edit_text_content.getText().toString());
		}

		if (check_box_email_send_vCard != null && check_box_email_send_vCard.getTag() != null) {
			outState.putBoolean(VCARD, check_box_email_send_vCard.isSwitchOn());
		}
		return outState;
	}

	/**
	 * Stores the bundle for the next onCreateView and, when attached, fills the views at once;
	 * views not yet created are skipped by fillData.
	 */
	public void setData(Bundle savedInstanceState) {
		data = savedInstanceState;
		if (getActivity() != null)
			fillData(savedInstanceState, vCard_view.GetVCardData.isEmpty(this.getActivity()));
	}

	/**
	 * send_button is unset until onCreateView, so calling this earlier throws a
	 * NullPointerException.
	 */
	public void setSendButtonEnable(boolean b) {
		send_button.setEnabled(b);
	}
}
