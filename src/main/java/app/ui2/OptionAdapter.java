/*
 * Supplies the rows for one of the two MapModeView option lists. A flag picks either four
 * scale-related StatusInfo values or three position and speed values. Row text comes from
 * MapController.describeStatus. The check icon shows only on the row whose value equals the
 * controller's current status, so redrawing the list after a status change moves the check.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.map3d.MapController;
import app.map3d.MapController.StatusInfo;
import app.resources.AssetController;
import app.ui3.IconTextView;

class OptionAdapter extends BaseAdapter {

		private Context context;
		private boolean isScaleMode;
		private MapController controller;
		
		public OptionAdapter(Context context, boolean scaleMode, MapController controller){
			
			this.context = context;
			this.isScaleMode = scaleMode;
			this.controller = controller;
		}
		
		
		/**
		 * Returns false for any position that the chosen set has no value for.
		 */
		public boolean isSelected(int position){
			
			StatusInfo status = controller.getMapStatusInfo();
			
			if (isScaleMode) {
				
				if (position == 0)
					return (status == StatusInfo.scale);
				if (position == 1)
					return (status == StatusInfo.sectionsAtCenterPos);
				if (position == 2)
					return (status == StatusInfo.sheetAtCenterPos);
				if (position == 3)
					return (status == StatusInfo.track);
				
			} else {
				
				if (position == 0)
					return (status == StatusInfo.speedAndDirection);
				if (position == 1)
					return (status == StatusInfo.centerPosCH1903);
				if (position == 2)
					return (status == StatusInfo.centerPosWGS84);
			}
			
			return false;
		}


		/**
		 * Rows carry no item object; getView reads the labels through getLabel instead.
		 */
		public String getItem(int position) {
			return null;
		}


		public String getLabel(int position) {
			
			if (isScaleMode) {
				
				if (position == 0)
					return controller.describeStatus(StatusInfo.scale);
				if (position == 1)
					return controller.describeStatus(StatusInfo.sectionsAtCenterPos);
				if (position == 2)
					return controller.describeStatus(StatusInfo.sheetAtCenterPos);
				if (position == 3)
					return controller.describeStatus(StatusInfo.track);
				
			} else {
				
				if (position == 0)
					return controller.describeStatus(StatusInfo.speedAndDirection);
				if (position == 1)
					return controller.describeStatus(StatusInfo.centerPosCH1903);
				if (position == 2)
					return controller.describeStatus(StatusInfo.centerPosWGS84);
			}
			
			return null;
		}


		public int getCount() {
			// Must match the branches in isSelected and getLabel: 4 rows in scale mode and 3
			// otherwise.
			return isScaleMode ? 4 : 3;
		}


		public long getItemId(int position) {
			return position;
		}
		
		public static class ViewHolder {
			
			public TextView label;
			public ImageView icon;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			// A new IconTextView is built only when no recycled row is offered. Its child views
			// are kept in a ViewHolder tag, so reused rows skip the lookup.
			if(convertView == null) {
				
				IconTextView row = new IconTextView(context);
				convertView = row;
				
				holder = new ViewHolder();
				holder.label = row.getTextView0();
				holder.icon = row.getImageView0();
				
				// The check bitmap is set once per created row; later binds only toggle its
				// visibility.
				holder.icon.setImageBitmap(AssetController.getInstance().loadIcon("IconCheck"));
			
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.label.setText(getLabel(position));
			// INVISIBLE rather than GONE keeps the icon's space, so the labels stay aligned
			// whether or not a row is checked.
			holder.icon.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
			
			return convertView;
		}
		
		
	}
