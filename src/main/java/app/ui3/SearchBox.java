/*
 * Wraps a single-line EditText in a vertical layout and forwards its text to a SearchListener.
 * Every edit goes to onTextChange. A hardware Enter key press, or an IME next or done action, goes
 * to onSubmit. Both callbacks receive the EditText and its full current text.
 */
package app.ui3;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * TextEdit for searching stuff.
 */
public class SearchBox extends LinearLayout {
    private EditText editText;
    /**
     * Read on every edit and every editor action, so it must be non-null from construction onward.
     */
    private SearchListener listener;

    public SearchBox(Context context, SearchListener listener) {
        super(context);
        this.listener = listener;

        // Layout settings
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 0.0f;
        this.setLayoutParams(layoutParams);
        this.setOrientation(VERTICAL);

        // Text editor
        editText = new EditText(context);
        // Single-line mode keeps Enter from inserting a newline, so the editor action handler
        // below sees the key instead.
        editText.setSingleLine();
        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        inputParams.weight = 0.0f;
        inputParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        editText.setLayoutParams(inputParams);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setMaxLines(1);
        addView(editText);

        // Listeners
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, including changes made through setText, and passes the
                // whole text rather than just the changed range.
                SearchBox.this.listener.onTextChange(editText, editText.getText().toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key press (its down event), or the IME next or done action,
                // counts as a submit. event can be null for IME actions, hence the check.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    SearchBox.this.listener.onSubmit(editText, editText.getText().toString());
                }
                // Returning true consumes every editor action, including ones that do not submit.
                // As a result, the IME's default next or done behaviour, such as moving focus,
                // does not run.
                return true;
            }
        });
    }

    /**
     * Setting text this way also triggers onTextChange through the text watcher.
     */
    public void setText(String text) {
        this.editText.setText(text);
    }


}
