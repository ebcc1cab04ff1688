/*
 * Builds a table row with one white, left-aligned TextView whose font shrinks to fit a
 * fixed-height box; callers set the text through getTextView.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.ui2.MapColors;
import app.util.AppUtil;

/**
 * Table row with text
 */
public class TextRow extends TableRow {

    private TextView textView;

    private LinearLayout container;

    public TextRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        // The container is the row's only child, giving the table a single cell.
        addView(container);
        setOrientation(HORIZONTAL);

        // Text
        textView = new TextView(context);
        // Auto-sizing needs a bounded box. Here the width fills the container and the height is
        // fixed through AppUtil.scaleToPixels, so long text makes the font smaller rather than
        // making the row taller.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.scaleToPixels(33));
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textParams.leftMargin = AppUtil.scaleToPixels(7);
        textParams.topMargin = AppUtil.scaleToPixels(3);
        textParams.bottomMargin = AppUtil.scaleToPixels(3);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(MapColors.WHITE);
        // Auto-size text between 1 and 17 dp in steps of 1
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 1, 17, 1, 1);
        container.addView(textView);
    }

    // Getters/Setters

    public TextView getTextView() {
        return textView;
    }

}
