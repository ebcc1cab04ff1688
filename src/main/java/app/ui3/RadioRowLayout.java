/*
 * Adds a radio button to the row, between the text and the right icon; callers set and read it
 * through getRadioButton0.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * IconTextIconRow with a radio button between the text and the right icon.
 */
public class RadioRowLayout extends IconTextIconRow {

    private RadioButton radioButton0;

    public RadioRowLayout(Context context) {
        super(context);
        radioButton0 = new RadioButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        radioButton0.setLayoutParams(params);
        // This is index 2 of the three base children: after the text, with the right icon pushed
        // to index 3.
        container.addView(radioButton0, container.getChildCount() - 1);
    }

    public RadioButton getRadioButton0() {
        return radioButton0;
    }
}
