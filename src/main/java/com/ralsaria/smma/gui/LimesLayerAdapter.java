/*
 * Backs a four-row list for toggling groups of layers from the "bw_limes.db" map-object set. The
 * constructor fixes the row labels and icons up front. getView binds a recycled row: row 0 is a
 * disabled icon-text-icon header, and rows 1 to 3 are checkbox rows. Each checkbox shows its state
 * from shared preferences and, on click, writes visibility for several line, POI or area types
 * through the MapObjects instance, then calls notifyDataSetChanged so every row is bound again.
 * getItemViewType and getView must agree that only position 0 uses the header layout, because that
 * layout leaves the checkbox holder field null.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.MapObjects;
import app.resources.AssetController;
import app.ui3.CheckRowLayout;
import app.ui3.IconTextIconRow;

class LimesLayerAdapter extends BaseAdapter {
    private Activity activity;
    private String[] names;
    private AssetController strings;
    private Bitmap[] bitmaps;
    private SharedPreferences preferences;
    /**
     * Looked up once in the constructor and shared by the icon lookups and every checkbox
     * listener.
     */
    private MapObjects layerDatabase;

    public LimesLayerAdapter(Activity activity) {
        this.activity = activity;
        this.strings = AssetController.initialize(activity);

        // names and bitmaps are parallel arrays indexed by row position, so getCount, getLabel and
        // getBitmap all rely on both holding four entries.
        names = new String[4];
        bitmaps = new Bitmap[names.length];
        // This file name is the one Android uses for the default shared preferences, so the
        // checkbox states read here come from the app's main preference store.
        preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // If no entry exists under this key, get returns null and the icon lookups below throw, so
        // these map objects must be loaded before this adapter is built.
        layerDatabase = MapObjects.Companion.getInstances().get("bw_limes.db");

        // These strings are resource keys; getLabel translates them through AssetController rather
        // than showing them as they are.
        names[0] = "Limes";
        names[1] = "Limesverlauf";
        names[2] = "Kastell";
        names[3] = "Wachturm";

        bitmaps[0] = strings.loadIcon("Limes");
        // Rows 1 to 3 take their icons from the loaded database's line and POI type lists, so
        // those lists must hold at least one line type and four POI types or get throws.
        bitmaps[1] = layerDatabase.getLineTypes().get(0).getIcon();
        bitmaps[2] = layerDatabase.getPoiTypes().get(3).getIcon();
        bitmaps[3] = layerDatabase.getPoiTypes().get(1).getIcon();
    }

    public Bitmap getBitmap(int position) {
        return bitmaps[position];
    }

    public Bitmap getSecondaryBitmap(int position) {
        // Always null, which clears the right-hand image of every row when getView binds it.
        return null;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getLabel(int position) {
        return this.strings.getString(this.names[position]);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets its own view type so ListView never hands a header view to a checkbox
        // row or the reverse; with getViewTypeCount returning 2, both values must stay within 0
        // and 1.
        if (position == 0) {
            return ROW_TYPE_ICON_TEXT_ICON;
        } else {
            return ROW_TYPE_CHECKBOX;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public static class ViewHolder {
        public CheckBox check;
        public TextView label;
        public ImageView icon;
        public ImageView extraIcon;
    }

    private static final int ROW_TYPE_ICON_TEXT_ICON = 1;
    private static final int ROW_TYPE_CHECKBOX = 0;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A non-null view is a recycled row of the same view type, so its tag already holds the
        // matching ViewHolder.
        ViewHolder holder = (view != null) ? (ViewHolder) (view.getTag()) : null;

        if (view == null) {
            if (position == 0) {
                Log.v("bwma", "Create row IconTextIcon at position: " + position);
                IconTextIconRow rowLayout = new IconTextIconRow(activity);

                view = rowLayout;
                holder = new ViewHolder();

                holder.check = null;
                holder.label = rowLayout.getTextView0();
                holder.icon = rowLayout.getImageView0();
                holder.extraIcon = rowLayout.getImageView1();
            } else {
                Log.v("bwma", "Create IconTextCheckBoxRow at position: " + position);
                CheckRowLayout rowLayout = new CheckRowLayout(activity);

                view = rowLayout;
                holder = new ViewHolder();

                holder.label = rowLayout.getTextView0();
                holder.icon = rowLayout.getImageView0();
                holder.extraIcon = rowLayout.getImageView1();
                holder.check = rowLayout.getCheckBox0();
            }

            // Storing the holder in the tag lets later binds skip the child lookups.
            view.setTag(holder);
        }

        holder.label.setText(getLabel(position));
        holder.icon.setImageBitmap(getBitmap(position));
        holder.extraIcon.setImageBitmap(getSecondaryBitmap(position));
        if (holder.check != null) {
            holder.check.setVisibility(View.VISIBLE);
        }

        // Every part is forced visible on each bind, whatever state a recycled view arrived in.
        holder.label.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.extraIcon.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);

        // The header row is disabled so it does not act as a pressable item, and it has no
        // checkbox to wire up.
        if (position == 0) {
            // limes
            view.setEnabled(false);
        } else if (position == 1) {
            // lines
            holder.check.setChecked(preferences.getBoolean("show.bw_limes.db.l.2", true));

            // The checkbox is captured in a final local so the anonymous listener can read its
            // state after the click has toggled it; setting a listener on every bind replaces the
            // one left from the row's previous position.
            final CheckBox checkBox = holder.check;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One checkbox drives three line types at once, all set to the same value;
                    // notifyDataSetChanged then rebinds the rows so each reads its state from
                    // preferences again.
                    layerDatabase.saveLineVisible(1, checkBox.isChecked());
                    layerDatabase.saveLineVisible(2, checkBox.isChecked());
                    layerDatabase.saveLineVisible(3, checkBox.isChecked());
                    notifyDataSetChanged();
                }
            });
        } else if (position == 2) {
            // kastelle
            holder.check.setChecked(preferences.getBoolean("show.bw_limes.db.p.4", true));

            final CheckBox checkBox = holder.check;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This row sets POI types 3 and 4 and area types 1 and 2 together, while its
                    // checked state comes only from the "show.bw_limes.db.p.4" preference,
                    // defaulting to true.
                    layerDatabase.savePoiVisible(3, checkBox.isChecked());
                    layerDatabase.savePoiVisible(4, checkBox.isChecked());
                    layerDatabase.saveAreaVisible(1, checkBox.isChecked());
                    layerDatabase.saveAreaVisible(2, checkBox.isChecked());
                    notifyDataSetChanged();
                }
            });
        } else if (position == 3) {
            // pois
            holder.check.setChecked(preferences.getBoolean("show.bw_limes.db.p.2", true));

            final CheckBox checkBox = holder.check;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern for POI types 1 and 2, with the checked state read from the
                    // "show.bw_limes.db.p.2" preference.
                    layerDatabase.savePoiVisible(1, checkBox.isChecked());
                    layerDatabase.savePoiVisible(2, checkBox.isChecked());
                    notifyDataSetChanged();
                }
            });
        }

        return view;
    }
}
