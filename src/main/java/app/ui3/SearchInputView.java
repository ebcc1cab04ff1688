/*
 * Replaces the row's text with two single-line input fields that share the width between the left
 * and right icons equally; callers read and fill them through the two getters.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * IconTextIconRow whose text is replaced by two input fields (for example easting and northing).
 */
public class SearchInputView extends IconTextIconRow {

    private EditText editText0;
    private EditText editText1;

    public SearchInputView(Context context) {
        super(context);
        // GONE, so the hidden text takes no width.
        getTextView0().setVisibility(GONE);
        editText0 = new EditText(context);
        editText1 = new EditText(context);
        for (EditText editText : new EditText[] {editText0, editText1}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            params.gravity = Gravity.CENTER_VERTICAL;
            editText.setLayoutParams(params);
            editText.setSingleLine();
            // Each field is inserted before the right icon: editText0 goes to index 2, then
            // editText1 to index 3, leaving the right icon at 4.
            container.addView(editText, container.getChildCount() - 1);
        }
    }

    public EditText getEditText0() {
        return editText0;
    }

    public EditText getEditText1() {
        return editText1;
    }
}
