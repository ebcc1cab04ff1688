/*
 * Builds the horizontal bar at the top of the map screen from a left icon button, a stretching
 * status text and a right menu button. The left button forwards taps to
 * MapController.onLeftButton. Touching the text asks the Map3DActivity to toggle its waypoint
 * panel. The menu button opens MainMenuActivity for a result. The icon and the text can be changed
 * later through setLeftButtonBitmap and setStatusMessage.
 */
package app.ui2;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map3d.MapController;
import app.resources.AssetController;
import app.util.AppUtil;

import com.ralsaria.smma.gui.MainMenuActivity;
import com.ralsaria.smma.gui.Map3DActivity;

public class TopBarView extends LinearLayout {

	private ImageView leftButton;
	private Map3DActivity activity;
	public TextView statusText;

	public TopBarView(final Map3DActivity activity, final MapController controller) {
		super(activity);
		
		setId(100);
		this.activity = activity;
		
		
		
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.weight = 1.0f;
		setLayoutParams(layoutParams);
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Black at alpha 210 of 255, so the map shows faintly through the bar.
		setBackgroundColor(Color.argb(210, 0, 0, 0));
		
		leftButton = new ImageView(this.activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				AppUtil.scaleToPixels(40),
				AppUtil.scaleToPixels(40));
		// Zero weight keeps both buttons at their fixed scaled size, so only the status text takes
		// the spare width.
		lp.weight = 0f;
		lp.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
		lp.leftMargin=AppUtil.scaleToPixels(6);
		lp.topMargin=AppUtil.scaleToPixels(3);
		lp.bottomMargin=AppUtil.scaleToPixels(3);
		leftButton.setLayoutParams(lp);
		leftButton.setImageBitmap(AssetController.initialize(activity).loadIcon("IconcrossWires"));
		leftButton.setScaleType(ScaleType.CENTER_INSIDE);
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.onLeftButton();
			}
		});
		addView(leftButton);
		
		statusText = new TextView(this.activity);
		LinearLayout.LayoutParams namelp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		// Weight 1 makes the text fill the space between the two buttons, and the gravity centres
		// it there.
		namelp.weight = 1.0f;
		namelp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
		namelp.leftMargin = AppUtil.scaleToPixels(14);
		namelp.rightMargin = AppUtil.scaleToPixels(14);
		statusText.setLayoutParams(namelp);
		statusText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);	
		statusText.setTextColor(Color.WHITE);
		addView(statusText);
		
		statusText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
				// This runs for each touch event on the text, not only for a completed tap;
				// returning false leaves the event unconsumed.
				TopBarView.this.activity.toggleWaypointPanel();
				return false;
			}
		});

		
		ImageView menuButton = new ImageView(this.activity);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
				AppUtil.scaleToPixels(40),
				AppUtil.scaleToPixels(40));
		rightParams.weight = 0f;
		rightParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		rightParams.rightMargin=AppUtil.scaleToPixels(6);
		rightParams.topMargin=AppUtil.scaleToPixels(3);
		rightParams.bottomMargin=AppUtil.scaleToPixels(3);
		menuButton.setLayoutParams(rightParams);
		menuButton.setImageBitmap(AssetController.initialize(activity).loadIcon("IconMenu"));
		menuButton.setScaleType(ScaleType.CENTER_INSIDE);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				
				Intent intent = new Intent(TopBarView.this.activity, MainMenuActivity.class);
				// Request code 1 is the value the activity's result handler receives when the main
				// menu closes.
				TopBarView.this.activity.startActivityForResult(intent, 1);
			}
		});

		addView(menuButton);
	}

	/**
	 * Swaps the left icon by asset name, loading it through AssetController like the initial
	 * cross-wires icon.
	 */
	public void setLeftButtonBitmap(String name) {
		leftButton.setImageBitmap(AssetController.initialize(activity).loadIcon(name));
	}

	public void setStatusMessage(String msg) {
		statusText.setText(msg);
	}

}
