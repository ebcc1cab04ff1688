package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class TitleTextWatcher(private val saveEditButton: Button, private val undoEditButton: Button): TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    /**
     * Any change enables save and undo, including setText calls; callers disable them again
     * afterwards.
     */
    override fun onTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {
        saveEditButton.isEnabled = true
        undoEditButton.isEnabled = true
    }

    override fun afterTextChanged(editable: Editable?) {
    }
}
