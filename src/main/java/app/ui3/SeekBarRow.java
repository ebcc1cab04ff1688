/*
 * Builds a table row holding one SeekBar at a fixed scaled height inside a horizontal container;
 * callers set its range and listeners through getSeekBar.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;

import app.util.AppUtil;

/**
 * SeekBar row for tables
 */
public class SeekBarRow extends TableRow {

    private SeekBar seekBar;
    private LinearLayout container;

    public SeekBarRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        // The container is the row's single child, so the table sees one cell.
        addView(container);
        setOrientation(HORIZONTAL);

        // SeekBar
        seekBar = new SeekBar(context);
        // A WRAP_CONTENT width with weight 1 lets the bar stretch across the container's spare
        // width, while the height stays fixed.
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                AppUtil.scaleToPixels(33));
        trackParams.weight = 1.0f;
        trackParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        trackParams.leftMargin = AppUtil.scaleToPixels(7);
        trackParams.topMargin = AppUtil.scaleToPixels(3);
        trackParams.bottomMargin = AppUtil.scaleToPixels(3);
        seekBar.setLayoutParams(trackParams);
        container.addView(seekBar);
    }

    // Getters/Setters

    public SeekBar getSeekBar() {
        return seekBar;
    }
}
