/*
 * Adds a check box to the row, placed between the text and the right icon and reachable through
 * getCheckBox0.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * IconTextIconRow with a check box between the text and the right icon.
 */
public class CheckRowLayout extends IconTextIconRow {

    private CheckBox checkBox0;

    public CheckRowLayout(Context context) {
        super(context);
        checkBox0 = new CheckBox(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        checkBox0.setLayoutParams(params);
        // With the three base children, index 2 puts the check box after the text, and the right
        // icon moves to index 3.
        container.addView(checkBox0, container.getChildCount() - 1);
    }

    public CheckBox getCheckBox0() {
        return checkBox0;
    }
}
