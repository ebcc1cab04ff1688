/*
 * Builds a horizontal bar with a translucent black background that holds a message text on the
 * left and a close icon on the right. The text takes the remaining width through weight 1, while
 * the close icon keeps its own width at weight 0. Touching the text toggles the owning activity's
 * waypoint panel. The close icon starts invisible, so it still reserves its space in the layout.
 */
package com.ralsaria.smma.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map3d.MapController;
import app.resources.AssetController;
import app.util.AppUtil;

public class MessageBarView extends LinearLayout {
    public enum MessageStyle {
        messageInBlack,
        messageInRed,
        withCancelButton
    }

    private Map3DActivity owner;
    private Context context;

    /**
     * Public so callers can restyle the text and the close icon directly; getMessage and
     * setMessage read and write messageText.
     */
    public TextView messageText;
    public ImageView closeButton;

    public String getMessage() {
        return messageText.getText().toString();
    }

    public void setMessage(String value) {
        messageText.setText(value);
    }

    public MessageBarView(Map3DActivity activity, MapController controller) {
        super(activity);

        // A fixed id lets this bar be found with findViewById or referenced by layout rules of its
        // parent.
        setId(101);

        context = activity;
        owner = activity;

        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        barLayout.weight = 1.0f;
        setLayoutParams(barLayout);
        setOrientation(HORIZONTAL);
        // Alpha 210 of 255 leaves whatever lies behind the bar slightly visible.
        setBackgroundColor(Color.argb(210, 0, 0, 0));

        messageText = new TextView(context);

        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageLayout.weight = 1.0f;
        messageLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        messageLayout.leftMargin = AppUtil.scaleToPixels(6.0);
        messageLayout.topMargin = AppUtil.scaleToPixels(3.0);
        messageLayout.bottomMargin = AppUtil.scaleToPixels(3.0);
        messageText.setLayoutParams(messageLayout);

        messageText.setGravity(Gravity.LEFT);
        messageText.setTextColor(Color.WHITE);

        addView(messageText);
        
        messageText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                owner.toggleWaypointPanel();
                // Returning false leaves the touch unconsumed, so the text view still gets the
                // event after the panel is toggled.
                return false;
            }
        });

        // close button (x)
        closeButton = new ImageView(context);

        // The close icon's height is fixed through scaleToPixels(40.0), while its width wraps the
        // bitmap.
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtil.scaleToPixels(40.0));
        closeLayout.weight = 0f;
        closeLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        closeLayout.rightMargin = AppUtil.scaleToPixels(6.0);
        closeLayout.topMargin = AppUtil.scaleToPixels(3.0);
        closeLayout.bottomMargin = AppUtil.scaleToPixels(3.0);
        closeButton.setLayoutParams(closeLayout);
        closeButton.setImageBitmap(AssetController.initialize(context).loadIcon("IconClose"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        addView(closeButton);

        // INVISIBLE rather than GONE keeps the icon's space reserved, so the message width does
        // not change when the icon is shown later.
        closeButton.setVisibility(ImageView.INVISIBLE);
    }
}
