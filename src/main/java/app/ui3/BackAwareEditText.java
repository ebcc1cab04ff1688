package app.ui3;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that passes the back key (which closes the keyboard before the activity sees it) to a
 * listener, with the current text.
 */
public class BackAwareEditText extends EditText {

    private EditTextBackListener listener;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public void setEditTextBackEventDelegate(EditTextBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onEditTextBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
