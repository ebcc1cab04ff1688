/*
 * Receives SearchBox text on each edit and on submit.
 */
package app.ui3;

import android.widget.EditText;

/**
 * SearchBox Listener Interface
 */
public interface SearchListener {
    void onTextChange(EditText editText, String text);

    void onSubmit(EditText editText, String value);
}
