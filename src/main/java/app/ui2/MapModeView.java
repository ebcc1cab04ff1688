/*
 * Builds a transparent overlay with two option lists: one pinned to the top for scale-type status
 * choices and one pinned to the bottom for position and speed choices. Each list is fed by an
 * OptionAdapter that shares the same MapController. A tap maps the row position to a StatusInfo
 * value and stores it in the controller. Both adapters are then refreshed so the check marks
 * follow the new choice.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.map3d.MapController;
import app.map3d.MapController.StatusInfo;

import com.ralsaria.smma.gui.Map3DActivity;

public class MapModeView extends RelativeLayout{
	
	private MapController controller;

	private ListView scaleList;
	private ListView coordinateList;
	private OptionAdapter scaleAdapter;
	private OptionAdapter coordinateAdapter;
	
	
	public MapModeView(Map3DActivity activity, MapController controller){
		super(activity);
		this.controller = controller;
		
		setBackgroundColor(Color.TRANSPARENT);
		
		scaleList = new ListView(activity);
		scaleList.setBackgroundColor(Color.TRANSPARENT);
		scaleList.setDividerHeight(0);
		LayoutParams scaleListParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scaleListParams.addRule(ALIGN_PARENT_TOP);
		scaleList.setLayoutParams(scaleListParams);
		addView(scaleList);
		
		// The true flag selects the four-row scale set, so the switch below must keep the same
		// position order as OptionAdapter.getLabel.
		scaleAdapter = new OptionAdapter(activity, true, this.controller);
		scaleList.setAdapter(scaleAdapter);
		
		scaleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				 
				// Positions outside 0 to 3 change nothing but still trigger a refresh.
				switch(position)
				{
				case 0: MapModeView.this.controller.setMapStatusInfo(StatusInfo.scale); break;
				case 1: MapModeView.this.controller.setMapStatusInfo(StatusInfo.sectionsAtCenterPos); break;
				case 2: MapModeView.this.controller.setMapStatusInfo(StatusInfo.sheetAtCenterPos); break;
				case 3: MapModeView.this.controller.setMapStatusInfo(StatusInfo.track); break;
				}
				// Both lists are refreshed because the controller holds one single status, so a
				// choice here must also clear the check in the bottom list.
				refresh();
			}
		});
		
		
		coordinateList = new ListView(activity);
		coordinateList.setBackgroundColor(Color.TRANSPARENT);	
		coordinateList.setDividerHeight(0);
		LayoutParams coordinateListParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		coordinateListParams.addRule(ALIGN_PARENT_BOTTOM);
		coordinateList.setLayoutParams(coordinateListParams);
		addView(coordinateList);
		
		// False selects the three-row set, where position 1 is CH1903 and position 2 is WGS84, as
		// in OptionAdapter.
		coordinateAdapter = new OptionAdapter(activity, false, this.controller);
		coordinateList.setAdapter(coordinateAdapter);
		
		coordinateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position)
				{
				case 0: MapModeView.this.controller.setMapStatusInfo(StatusInfo.speedAndDirection); break;
				case 1: MapModeView.this.controller.setMapStatusInfo(StatusInfo.centerPosCH1903); break;
				case 2: MapModeView.this.controller.setMapStatusInfo(StatusInfo.centerPosWGS84); break;
				}
				refresh();
			}
		});
	}
	
	
	public void refresh(){
		scaleAdapter.notifyDataSetChanged();
		coordinateAdapter.notifyDataSetChanged();
	}

}
