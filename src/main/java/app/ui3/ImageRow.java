/*
 * A table row with a single image view, which callers fill through getImageView.
 */
package app.ui3;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TableRow;

/**
 * Table row showing one image.
 */
public class ImageRow extends TableRow {

    private ImageView imageView;

    public ImageRow(Context context) {
        super(context);
        imageView = new ImageView(context);
        // With FIT_CENTER, the view's bounds follow the image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
