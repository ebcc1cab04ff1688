/*
 * Builds, entirely in code, a table of subscription controls separated by two-pixel gray dividers.
 * The rows hold a status line, the price with a buy button, a licence-key field with its activate
 * button, an e-mail and password pair with a second activate button, and a clickable info link.
 * Each interactive view gets an id from AppUtil.nextId, stored in a public field so other code can
 * look it up with findViewById. This view formats input and enables buttons but attaches no click
 * handlers. The key watcher reformats the key and uses ignoreTextChange to skip its own edits, and
 * the account watchers enable activation only when both fields have text.
 */
package com.ralsaria.smma.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.resources.AssetController;
import app.util.AppUtil;
import app.util.PurchaseController;

/**
 * Display subscription settings
 *
 */
class SubscriptionView extends TableLayout {

	/**
	 * Ids of the child views, each assigned inside the constructor from AppUtil.nextId;
	 * accountLabelId belongs to the price text view.
	 */
	public int buyButtonId;
	public int statusId;
	public int accountLabelId;
	public int accountInputId;
	public int passwordInputId;
	public int accountActivateButtonId;
	public int keyInputId;
	public int keyActivateButtonId;
	/**
	 * Shared layout params objects: fieldParams and buttonParams are each set on several views, so
	 * changing one alters all of them.
	 */
	TableLayout.LayoutParams fullWidthParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	TableRow.LayoutParams textParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Divider rows are two raw pixels high and stretch across the full width.
	 */
	TableRow.LayoutParams dividerParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
	TableRow.LayoutParams fieldParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	// Set before the key field is rewritten so that the resulting change event is skipped
	private boolean ignoreTextChange = false;

	public SubscriptionView(Context context) {
		super(context);

		this.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Fields stretch with weight 1; their right margin grows from 10 to 40 scaled units when
		// AppUtil.screenWidth exceeds 700, and buttons follow the same rule below.
		fieldParams.weight = 1;
		fieldParams.rightMargin = AppUtil.scaleToPixels(10);
		if (AppUtil.screenWidth > 700) {
			fieldParams.rightMargin = AppUtil.scaleToPixels(40);
		}
		fieldParams.leftMargin = AppUtil.scaleToPixels(21);
		fieldParams.topMargin = AppUtil.scaleToPixels(10);
		fieldParams.bottomMargin = AppUtil.scaleToPixels(10);

		buttonParams.rightMargin = AppUtil.scaleToPixels(10);
		if (AppUtil.screenWidth > 700) {
			buttonParams.rightMargin = AppUtil.scaleToPixels(40);
		}
		buttonParams.leftMargin = AppUtil.scaleToPixels(21);
		buttonParams.bottomMargin = AppUtil.scaleToPixels(10);
		buttonParams.gravity = Gravity.LEFT;

		textParams.leftMargin = AppUtil.scaleToPixels(21);

		TableLayout verticalView = new TableLayout(context);
		verticalView.setLayoutParams(fullWidthParams);

		TableRow row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		// A horizontal LinearLayout inside the row places the label on the left and the status
		// text on the right.
		LinearLayout firstRowView = new LinearLayout(context);
		row.addView(firstRowView);

		LinearLayout.LayoutParams rowLabelParams;
		TextView text = new TextView(context);
		rowLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		rowLabelParams.leftMargin = AppUtil.scaleToPixels(21);
		rowLabelParams.topMargin = AppUtil.scaleToPixels(10);
		rowLabelParams.bottomMargin = AppUtil.scaleToPixels(10);
		// Weight 1 lets the label take the spare width and pushes the zero-weight status text to
		// the right edge.
		rowLabelParams.weight = 1;
		text.setLayoutParams(rowLabelParams);
		text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		text.setText(AssetController.getInstance().getString("SubscriptionValid"));
		text.setTextSize(AppUtil.scaleForDensity(16));
		firstRowView.addView(text);

		TextView textView = new TextView(context);
		textView.setSingleLine();
		// The status starts as the NoSubscription string; other code can change it through
		// statusId.
		textView.setId(statusId = AppUtil.nextId());
		textView.setText(AssetController.getInstance().getString("NoSubscription"));
		textView.setTextSize(AppUtil.scaleForDensity(14));
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		statusParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		statusParams.rightMargin = AppUtil.scaleToPixels(5);
		statusParams.topMargin = AppUtil.scaleToPixels(15);
		statusParams.bottomMargin = AppUtil.scaleToPixels(15);
		statusParams.weight = 0;
		textView.setLayoutParams(statusParams);
		firstRowView.addView(textView);

		ImageView divider = new ImageView(context);
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.GRAY);
		this.addView(divider);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		LinearLayout secondRowView = new LinearLayout(context);
		row.addView(secondRowView);

		TextView actualPrice = new TextView(context);
		actualPrice.setId(accountLabelId = AppUtil.nextId());
		// Reuses the first label's left-aligned, weight-1 params so the price fills the width and
		// the buy button sits at the right; rowLabelParams is then replaced rather than edited,
		// which keeps both labels' params unchanged.
		actualPrice.setLayoutParams(rowLabelParams);
		actualPrice.setText(PurchaseController.getInstance().price);
		actualPrice.setTextSize(AppUtil.scaleForDensity(16));
		secondRowView.addView(actualPrice);

		Button buyButton = new Button(context);
		rowLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLabelParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		rowLabelParams.rightMargin = AppUtil.scaleToPixels(5);
		rowLabelParams.topMargin = AppUtil.scaleToPixels(10);
		rowLabelParams.bottomMargin = AppUtil.scaleToPixels(10);
		rowLabelParams.weight = 0;
		buyButton.setLayoutParams(rowLabelParams);

		buyButton.setText(AssetController.getInstance().getString("BuyInApp"));
		buyButton.setId(buyButtonId = AppUtil.nextId());
		secondRowView.addView(buyButton);

		divider = new ImageView(context);
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.GRAY);
		this.addView(divider);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		text = new TextView(context);
		text.setLayoutParams(textParams);
		text.setText(AssetController.getInstance().getString("OrWithKey"));
		text.setTextSize(AppUtil.scaleForDensity(16));
		row.addView(text);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		EditText keyInputView = new EditText(context);
		keyInputView.setLayoutParams(fieldParams);
		keyInputView.setTextSize(AppUtil.scaleForDensity(14));
		keyInputView.setMaxLines(1);
		keyInputView.setId(keyInputId = AppUtil.nextId());
		row.addView(keyInputView);

		keyInputView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Calling setText inside this method fires onTextChanged again; the flag is set
				// just before the formatting write below, so the nested call returns once and
				// clears it.
				if (ignoreTextChange) {
					ignoreTextChange = false;
					return;
				}

				EditText editor = (EditText) findViewById(keyInputId);

				// Letters are forced to upper case before any length checks.
				String text = s.toString().toUpperCase();
				String oldText = editor.getText().toString();

				// Deleting a character right after a dash also removes the dash
				if (before == 1 && count == 0 && text.length() % 5 == 4) {
					// A one-character deletion that leaves a length of 4, 9 or 14 drops one more
					// character: backspacing the dash in "ABCD-" leaves "ABCD", which is cut to
					// "ABC". This write does not set the flag, so the watcher re-enters with the
					// shortened text and runs it through the formatting path.
					text = text.substring(0, text.length() - 1);
					editor.setText(text);
					editor.setSelection(text.length());
					return;
				}

				// The key is entered as groups of four characters separated by dashes
				if ((text.length() % 5) == 4) {
					// A dash is added after a complete group at lengths 4, 9 and 14 but not at 19:
					// typing the fourth character of "ABCD" gives "ABCD-", while
					// "ABCD-EFGH-IJKL-MNOP" gets none.
					if (text.length() < 19) {
						char lastchar = text.charAt(text.length() - 1);
						if (lastchar != '-') {
							text += "-";
						}
					}
				}

				// Longer input, such as pasted text, is cut to 19 characters: four groups of four
				// plus three dashes.
				if (text.length() > 19) {
					text = text.substring(0, 19);
				}

				// Only a full-length key enables activation. The button id is assigned later in
				// the constructor, but this code only runs on later edits, when the id exists.
				if (text.length() >= 19) {
					((Button) findViewById(keyActivateButtonId)).setEnabled(true);
				} else {
					((Button) findViewById(keyActivateButtonId)).setEnabled(false);
				}

				// The flag is set immediately before the write so that the change event it causes
				// is swallowed by the check at the top; the cursor then moves to the end.
				ignoreTextChange = true;
				editor.setText(text);
				editor.setSelection(text.length());
			}
		});

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		Button input = new Button(context);
		input.setLayoutParams(buttonParams);
		input.setPadding(AppUtil.scaleToPixels(10), 0, AppUtil.scaleToPixels(10), 0);
		input.setText(AssetController.getInstance().getString("Activate"));
		// Stays disabled until the key watcher sees 19 characters.
		input.setEnabled(false);
		input.setId(keyActivateButtonId = AppUtil.nextId());
		row.addView(input);

		divider = new ImageView(context);
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.GRAY);
		this.addView(divider);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		text = new TextView(context);
		text.setLayoutParams(textParams);
		String unterlassen = AssetController.getInstance().getString("OrWithAccount");
		text.setText(unterlassen);
		text.setTextSize(AppUtil.scaleForDensity(16));
		row.addView(text);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		EditText accountInput = new EditText(context);
		accountInput.setLayoutParams(fieldParams);
		accountInput.setTextSize(AppUtil.scaleForDensity(14));
		accountInput.setMaxLines(1);
		accountInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		accountInput.setId(accountInputId = AppUtil.nextId());
		row.addView(accountInput);
		// Both account watchers apply the same rule from opposite fields: the activate button is
		// enabled only while the e-mail and password fields both have text. They read
		// passwordInputId and accountActivateButtonId, which are assigned further down, but only
		// once text changes.
		accountInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				EditText passwordInput = (EditText) findViewById(passwordInputId);
				String password = passwordInput.getText().toString();
				if ((s.length() <= 0) || (password.length() <= 0)) {
					((Button) findViewById(accountActivateButtonId)).setEnabled(false);
				} else {
					((Button) findViewById(accountActivateButtonId)).setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		EditText passwordInput = new EditText(context);
		passwordInput.setLayoutParams(fieldParams);
		passwordInput.setTextSize(AppUtil.scaleForDensity(14));
		passwordInput.setMaxLines(1);
		// The password variation only takes effect combined with the text class, as with the
		// e-mail field above.
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordInput.setId(passwordInputId = AppUtil.nextId());
		row.addView(passwordInput);
		passwordInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				EditText emailInput = (EditText) findViewById(accountInputId);
				String email = emailInput.getText().toString();
				if ((s.length() <= 0) || (email.length() <= 0)) {
					((Button) findViewById(accountActivateButtonId)).setEnabled(false);
				} else {
					((Button) findViewById(accountActivateButtonId)).setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		input = new Button(context);
		input.setLayoutParams(buttonParams);
		input.setPadding(AppUtil.scaleToPixels(10), 0, AppUtil.scaleToPixels(10), 0);
		input.setText(AssetController.getInstance().getString("Activate"));
		// Stays disabled until both account fields have text.
		input.setEnabled(false);
		input.setId(accountActivateButtonId = AppUtil.nextId());
		row.addView(input);

		row = new TableRow(context);
		row.setLayoutParams(fullWidthParams);
		this.addView(row);

		secondRowView = new LinearLayout(context);
		row.addView(secondRowView);

		textView = new TextView(context);
		rowLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		rowLabelParams.leftMargin = AppUtil.scaleToPixels(21);
		rowLabelParams.topMargin = AppUtil.scaleToPixels(10);
		rowLabelParams.bottomMargin = AppUtil.scaleToPixels(10);
		rowLabelParams.weight = 1;
		textView.setLayoutParams(rowLabelParams);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setTextSize(AppUtil.scaleForDensity(16));
		// LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps, and the
		// link label comes from the moreInfo string.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setLinksClickable(true);
		String aboInfoText = "<a href='https://info.example'>" + AssetController.getInstance().getString("moreInfo") + "</a>";
		textView.setText(Html.fromHtml(aboInfoText));
		secondRowView.addView(textView);
	}

}
