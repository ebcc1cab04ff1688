/*
 * Builds a table row with a text column on the left and an image on the right, vertically centred.
 * The column holds a larger title above smaller content text. The outer horizontal container gives
 * the column weight 1 and the image weight 0, so the text takes all the width the image leaves
 * free. Callers fill the three views through the getters.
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
 * Table row with a Title and Content Text.
 * Text in smaller font below title text.
 */
public class TitleContentRow extends TableRow {

    private ImageView imageView;
    private TextView titleText;
    private TextView contentText;

    public TitleContentRow(Context context) {
        super(context);

        // Main layout
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);

        // Text Layout
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // The padding sits on the column rather than on each text view, so the title and the
        // content share one left inset and one top and bottom gap. The right padding is zero
        // because the image follows.
        textContainer.setPadding(AppUtil.scaleToPixels(21), AppUtil.scaleToPixels(7), 0, AppUtil.scaleToPixels(7));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.LEFT;
        textContainer.setLayoutParams(textParams);
        container.addView(textContainer);

        // Title
        titleText = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both text views have weight 1 in the vertical column, so any extra height the column
        // receives is split between the title and the content.
        titleParams.weight = 1.0f;
        titleParams.gravity = Gravity.LEFT | Gravity.TOP;
        titleText.setLayoutParams(titleParams);
        titleText.setGravity(Gravity.LEFT | Gravity.TOP);
        titleText.setTextColor(MapColors.WHITE);
        titleText.setTextSize(AppUtil.scaleForDensity(16));
        textContainer.addView(titleText);

        // Content
        contentText = new TextView(context);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateParams.weight = 1.0f;
        dateParams.gravity = Gravity.LEFT;
        contentText.setLayoutParams(dateParams);
        // The content gravity has no vertical part, so multi-line content stays top-aligned
        // directly under the title.
        contentText.setGravity(Gravity.LEFT);
        contentText.setTextColor(MapColors.WHITE);
        contentText.setTextSize(AppUtil.scaleForDensity(14));
        textContainer.addView(contentText);

        // ImageView
        imageView = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.weight = 0.0f;
        // A raw 5-pixel right margin, unlike the scaled padding used for the text.
        imageParams.rightMargin = 5;
        imageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        container.addView(imageView);
    }

    // Getters/Setters

    public TextView getContentText() {
        return contentText;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleText() {
        return titleText;
    }
}
