/*
 * Builds a table row holding one white, left-aligned, vertically centred TextView inside a
 * horizontal LinearLayout, and callers fill or restyle it through getTextView.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui2.MapColors;
import app.util.AppUtil;

/**
 * Table row with text
 */
public class LargeTextRow extends TableRow {

    private TextView textView;

    private LinearLayout container;

    public LargeTextRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        // The container is the row's only child, so the table sees this row as a single cell and
        // all content goes inside it.
        addView(container);
        setOrientation(HORIZONTAL);

        // Text
        textView = new TextView(context);
        // The height is fixed through AppUtil.scaleToPixels, so long text does not make the row
        // taller, and weight 1 gives the text view any spare width the container has.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtil.scaleToPixels(71));
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textParams.leftMargin = AppUtil.scaleToPixels(21);
        textParams.topMargin = AppUtil.scaleToPixels(3);
        textParams.bottomMargin = AppUtil.scaleToPixels(3);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(MapColors.WHITE);
        textView.setTextSize(AppUtil.scaleForDensity(16));
        container.addView(textView);
    }

    // Getters/Setters

    public TextView getTextView() {
        return textView;
    }

}
