/*
 * Enables the given save and undo buttons on every change to the title text; disabling them again
 * after a save or undo is left to the caller.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class TitleTextWatcher(private val saveEditButton: Button, private val undoEditButton: Button): TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        saveEditButton.isEnabled = true
        undoEditButton.isEnabled = true
    }

    override fun afterTextChanged(editable: Editable?) {
    }
}
