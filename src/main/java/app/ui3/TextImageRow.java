/*
 * Builds a table row with a white, single-line label on the left and an image on the right, both
 * vertically centred in one horizontal container. Callers set the text and the image through the
 * two getters.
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
 * Table row with text and an image.
 */
public class TextImageRow extends TableRow {

    private TextView textView;
    private ImageView imageView;

    private LinearLayout container;

    public TextImageRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        addView(container);
        setOrientation(HORIZONTAL);

        // Text
        textView = new TextView(context);
        // With weight 1 the label takes all the width the image does not need, so the image sits
        // at the right edge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textParams.leftMargin = AppUtil.scaleToPixels(7);
        textParams.rightMargin = AppUtil.scaleToPixels(7);
        textParams.topMargin = AppUtil.scaleToPixels(9);
        textParams.bottomMargin = AppUtil.scaleToPixels(9);
        textView.setLayoutParams(textParams);
        // A minimum height, rather than a fixed one, keeps short rows a uniform height while still
        // letting the row grow for larger text.
        textView.setMinHeight(AppUtil.scaleToPixels(33));
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(MapColors.WHITE);
        textView.setTextSize(AppUtil.scaleForDensity(14));
        // Keeps a long label on one line, cut off at the edge instead of wrapping, so the row
        // height does not change.
        textView.setSingleLine();
        container.addView(textView);

        // Image
        imageView = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.weight = 0.0f;
        // A raw 5-pixel margin, not scaled like the label's margins.
        imageParams.rightMargin = 5;
        imageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(imageView);
    }

    // Getters/Setters

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }
}
