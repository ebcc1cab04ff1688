/*
 * Builds a table row with a white label on the left and a RadioButton on the right, both inside
 * one horizontal container. Callers set the label and wire up the button through the two getters,
 * and the row itself keeps no selection state.
 */
package app.ui3;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui2.MapColors;
import app.util.AppUtil;

/**
 * Specific table row with text and radio button.
 */
public class RadioRow extends TableRow {

    private TextView textView;
    private RadioButton radioButton;

    private LinearLayout container;

    public RadioRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        addView(container);
        setOrientation(HORIZONTAL);
        // The row and the label are both transparent, so the table's own background shows through.
        setBackgroundColor(Color.TRANSPARENT);

        // Text
        textView = new TextView(context);
        textView.setBackgroundColor(Color.TRANSPARENT);
        // The label's scaled base width is small, but weight 1 gives it all the spare width, which
        // pushes the radio button to the right edge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(AppUtil.scaleToPixels(39), AppUtil.scaleToPixels(30));
        textParams.weight = 1.0f;
        textParams.rightMargin = AppUtil.scaleToPixels(21);
        // When AppUtil.screenWidth exceeds 700, the gap before the radio button grows from 21 to
        // 40 scaled units.
        if (AppUtil.screenWidth > 700) {
            textParams.rightMargin = AppUtil.scaleToPixels(40);
        }
        textParams.leftMargin = AppUtil.scaleToPixels(21);
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(MapColors.WHITE);
        textView.setTextSize(AppUtil.scaleForDensity(14));
        container.addView(textView);

        // RadioButton
        radioButton = new RadioButton(context);
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        radioParams.weight = 0.0f;
        // This margin is 5 raw pixels and is not passed through AppUtil.scaleToPixels like the
        // other margins.
        radioParams.rightMargin = 5;
        radioParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        radioButton.setLayoutParams(radioParams);
        container.addView(radioButton);
    }

    // Getters/Setters

    public RadioButton getRadioButton() {
        return radioButton;
    }

    public TextView getTextView() {
        return textView;
    }
}
