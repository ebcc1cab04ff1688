/*
 * Builds a table row holding one horizontal LinearLayout with three children in order: a left
 * icon, a text that takes the spare width, and a right icon. Sizes and margins go through
 * AppUtil.scaleToPixels, the text size through AppUtil.scaleForDensity. Subclasses add their own
 * views to container just before the right icon, so that it stays last.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui2.MapColors;
import app.util.AppUtil;

/**
 * Table row with an icon, a text and a second icon (an arrow or a marker) at the right edge.
 */
public class IconTextIconRow extends TableRow {

    /**
     * Protected so subclasses can add views; inserting at getChildCount() - 1 places a view just
     * before the right icon.
     */
    protected LinearLayout container;
    private ImageView imageView0;
    private TextView textView0;
    private ImageView imageView1;

    public IconTextIconRow(Context context) {
        super(context);
        container = new LinearLayout(context);
        // Every child goes into this one LinearLayout, not into the row's own cells.
        addView(container);
        setOrientation(HORIZONTAL);

        imageView0 = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppUtil.scaleToPixels(30), AppUtil.scaleToPixels(30));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.leftMargin = AppUtil.scaleToPixels(7);
        imageView0.setLayoutParams(iconParams);
        imageView0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(imageView0);

        textView0 = new TextView(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the text all the width the icons leave, pushing the right icon to the
        // edge.
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textParams.leftMargin = AppUtil.scaleToPixels(7);
        textParams.rightMargin = AppUtil.scaleToPixels(7);
        textParams.topMargin = AppUtil.scaleToPixels(9);
        textParams.bottomMargin = AppUtil.scaleToPixels(9);
        textView0.setLayoutParams(textParams);
        textView0.setMinHeight(AppUtil.scaleToPixels(33));
        textView0.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView0.setTextColor(MapColors.WHITE);
        textView0.setTextSize(AppUtil.scaleForDensity(14));
        container.addView(textView0);

        imageView1 = new ImageView(context);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 5 is in raw pixels; it does not go through scaleToPixels like the other margins.
        arrowParams.rightMargin = 5;
        arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageView1.setLayoutParams(arrowParams);
        imageView1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(imageView1);
    }

    public ImageView getImageView0() {
        return imageView0;
    }

    public TextView getTextView0() {
        return textView0;
    }

    public ImageView getImageView1() {
        return imageView1;
    }
}
