/*
 * Builds a full-size, translucent black bar that shows an icon, a text message and a right arrow,
 * grouped in the middle of the bar, and passes any tap on the bar to an OverlayClickListener. The
 * constructor loads the default icon and message through AssetController, and setIcon and
 * setMessage replace them later. The click handler reads the public listener field at the moment
 * of the tap, so assigning a new listener redirects every later tap.
 */
package app.ui3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.AssetController;
import app.util.AppUtil;

/**
 * Return button for map page
 */
public class MapReturnOverlay extends LinearLayout {

    /**
     * Kept only so setIcon(String) can hand it to AssetController.initialize.
     */
    private Activity activity = null;
    public ImageView icon;
    public TextView message;
    public ImageView arrow;

    /**
     * Each overlay keeps the listener it was built with.
     */
    public OverlayClickListener listener;

    public MapReturnOverlay(final Activity activity, OverlayClickListener overlayClickListener) {
        super(activity);
        this.activity = activity;
        listener = overlayClickListener;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        this.setLayoutParams(layoutParams);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setBackgroundColor(Color.argb(210, 0, 0, 0));
        // Only the outer bar gets a click listener, and the image and text children are not
        // clickable by default, so taps on them reach the bar as well.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be non-null when a tap arrives. v is this overlay, and the
                // boolean the listener returns is discarded.
                listener.onOverlayClick(v);
            }
        });

        // Inner layout for centering
        LinearLayout innerLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        posParams.weight = 1.0f;
        posParams.gravity = Gravity.CENTER;
        posParams.topMargin = AppUtil.scaleToPixels(12);
        posParams.bottomMargin = AppUtil.scaleToPixels(12);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setLayoutParams(posParams);
        innerLayout.setGravity(Gravity.CENTER);
        addView(innerLayout);

        // Return to map icon
        icon = new ImageView(activity);
        // The icon and the arrow share the same fixed scaled height and CENTER_INSIDE scaling, so
        // a larger bitmap is shrunk to fit without cropping and keeps its aspect ratio.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtil.scaleToPixels(25));
        iconParams.weight = 0.0f;
        iconParams.gravity = Gravity.LEFT;
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageBitmap(AssetController.getInstance().loadIcon("IconCHMobile"));
        innerLayout.addView(icon);

        // "Return to map" message
        message = new TextView(activity);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.weight = 0.0f;
        messageParams.gravity = Gravity.CENTER;
        messageParams.leftMargin = AppUtil.scaleToPixels(7);
        message.setLayoutParams(messageParams);
        message.setTextColor(Color.WHITE);
        message.setText(AssetController.getInstance().getString("backtomap"));
        innerLayout.addView(message);

        // Right arrow icon
        arrow = new ImageView(activity);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtil.scaleToPixels(25));
        arrowParams.weight = 0.0f;
        arrowParams.gravity = Gravity.RIGHT;
        arrowParams.leftMargin = AppUtil.scaleToPixels(7);
        arrow.setLayoutParams(arrowParams);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrow.setImageBitmap(AssetController.getInstance().loadIcon("rightarrow"));
        innerLayout.addView(arrow);
    }

    public void setIcon(Bitmap icon) {
        this.icon.setImageBitmap(icon);
    }

    /**
     * Unlike the constructor's getInstance calls, this goes through AssetController.initialize
     * with the stored activity, then shows the loaded bitmap in place of the current icon.
     */
    public void setIcon(String name) {
        AssetController assetController = AssetController.initialize(activity);
        Bitmap icon = assetController.loadIcon(name);
        this.icon.setImageBitmap(icon);
    }

    /**
     * Changes only the text; the icon and arrow stay as they are.
     */
    public void setMessage(String message) {
        this.message.setText(message);
    }

}
