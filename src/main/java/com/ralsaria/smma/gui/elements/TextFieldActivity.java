/*
 * Shows a single-line text field prefilled from the starting intent and, on back, returns the
 * edited text with the caller's resultIdentifier. The back key can reach either the activity or
 * the BackAwareEditText. The field's back listener forwards to onBackPressed, so both paths build
 * the same result. onCreate reads the resultIdentifier, title and text extras, builds the field,
 * raises the keyboard when it gains focus and puts the cursor after the text.
 */
package com.ralsaria.smma.gui.elements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.ui3.BackAwareEditText;
import app.ui3.EditTextBackListener;

public class TextFieldActivity extends Activity implements EditTextBackListener
{
	/**
	 * Echoed back unchanged in the result so the caller can tell which request the text answers.
	 */
	private String resultIdentifier = null;
	private BackAwareEditText textField;
	
	// This reference is used to get the activity in an anonymous inner listener.
	
	private Activity activity;
	
	@Override
	public void onEditTextBack(BackAwareEditText aSender, String aText)
	{
		// If the EditText got the back press event, finish the activity.
		
		this.onBackPressed();
	}


	@Override
	public void onBackPressed()
	{
		Intent result = new Intent();
		
		result.putExtra("resultIdentifier", resultIdentifier);
		result.putExtra("text", textField.getText().toString());
		
		// Result code 2 carries both extras back to the caller, and finish ends the activity.
		setResult(2, result);
		finish();
	}
	
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		String text;
		
		super.onCreate(aSavedInstanceState);	
		
		// Saved so the anonymous focus listener below can reach this activity's window.
		activity = this;
		
		// Parsing the Intent parameters (startup parameters).
		
		Intent i = getIntent();
		
		resultIdentifier = i.getStringExtra("resultIdentifier");
		
		if (resultIdentifier == null)
		{
			Log.v("smma", "TextFieldActivity started without ActivityResultCodes.resultIdentifierKey set in the intent. Finish!");
			finish();
		}
		
		text=i.getStringExtra("title");
		
		// A missing title or text becomes an empty string, so setTitle and setText never receive
		// null.
		if (text == null) text = ""; 	
		
		setTitle(text);
		
		textField = new BackAwareEditText(this);
		textField.setBackgroundColor(Color.BLACK);
		textField.setTextColor(Color.WHITE);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		p.gravity = Gravity.TOP;
		
		textField.setLayoutParams(p);
		textField.setGravity(Gravity.TOP);
		textField.setSingleLine();
		
		setContentView(textField);

		
		text = i.getStringExtra("text");
		
		if (text == null) text = ""; 	
		
		textField.setText(text);
		
		textField.setOnFocusChangeListener
		(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View aView, boolean aHasFocus)
				{
					if (aHasFocus)
					{
						// Auto-pop the keyboard when the text area gets the focus.
						
						activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
				
			}
		);
		
		// Registers this activity as the field's back listener, so a back press consumed by the
		// field still reaches onEditTextBack.
		textField.setEditTextBackEventDelegate(this);
		
		// Put the cursor at the end of the text.
		
		int l = textField.length();
		// Selecting at the text's length places the cursor after the last character, e.g. at 3 for
		// "abc".
		Selection.setSelection(textField.getText(), l);
	}
}
