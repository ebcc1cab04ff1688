/*
 * Backs the map-material menu list: a fixed set of action rows plus one extra row for each sector
 * that TileCounter reports as unlocked. getKey turns a list position into a string key, and
 * getLabel, getIcon and getSectionCheckIcon all derive their output from that key, so getView only
 * binds what those three return. Both the row count and the key mapping query TileCounter on each
 * call, so the list follows the current unlock state whenever it is rebound. Every row uses the
 * same icon-text-icon layout.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.map2.TileCounter;
import app.resources.AssetController;
import app.ui3.IconTextIconRow;
import app.util.AppUtil;
import app.util.LicenseManager;

import java.util.HashMap;
import java.util.Map;

class MapMaterialAdapter extends BaseAdapter {
    /**
     * Maps each row key to the asset name of its left icon; get returns null for a key that has no
     * entry here.
     */
    private static final Map<String, String> iconByKey = new HashMap<String, String>();

    static {
        iconByKey.put("AvailableTiles", "IconMapmaterial");
        iconByKey.put("com.ralsaria.swisstopo.swisstopoaboa", "IconMapmaterial");
        iconByKey.put("load1000", "IconDownload");
        iconByKey.put("load2000", "IconDownload");
        iconByKey.put("load5000", "IconDownload");
        iconByKey.put("load10000", "IconDownload");
        iconByKey.put("load20000", "IconDownload");
        iconByKey.put("com.ralsaria.swisstopo.section1", "IconSek1");
        iconByKey.put("com.ralsaria.swisstopo.section2", "IconSek2");
        iconByKey.put("com.ralsaria.swisstopo.section3", "IconSek3");
        iconByKey.put("com.ralsaria.swisstopo.section4", "IconSek4");
        iconByKey.put("com.ralsaria.swisstopo.section5", "IconSek5");
        iconByKey.put("com.ralsaria.swisstopo.section6", "IconSek6");
        iconByKey.put("com.ralsaria.swisstopo.section7", "IconSek7");
        iconByKey.put("com.ralsaria.swisstopo.section8", "IconSek8");
        iconByKey.put("loadall", "IconDownload");
        iconByKey.put("reportMapBug", "IconEmail");
        iconByKey.put("updateMaps", "IconDownload");
        iconByKey.put("deleteAllMaps", "IconDeleteMapmaterial");
        iconByKey.put("changePath", "IconStorage");
    }

    /**
     * Row order for the non-sector rows: the first two always take positions 0 and 1, and the rest
     * follow after the unlocked sector rows.
     */
    private String[] keys = {
            "com.ralsaria.swisstopo.swisstopoaboa",
            "AvailableTiles",
            "load5000",
            "load10000",
            "load20000",
            "updateMaps",
            "reportMapBug",
            "deleteAllMaps",
            "changePath",
    };
    
    /**
     * Indexed by sector number, which starts at 1, so index 0 is left empty and the loop in getKey
     * starts at 1.
     */
    private String[] sectionNames = {
            "",
            "com.ralsaria.swisstopo.section1",
            "com.ralsaria.swisstopo.section2",
            "com.ralsaria.swisstopo.section3",
            "com.ralsaria.swisstopo.section4",
            "com.ralsaria.swisstopo.section5",
            "com.ralsaria.swisstopo.section6",
            "com.ralsaria.swisstopo.section7",
            "com.ralsaria.swisstopo.section8",
    };

    private Context context;
    private AssetController strings;

    public MapMaterialAdapter(Activity context) {
        this.context = context;
        strings = AssetController.initialize(context);
    }

    /**
     * Nine fixed rows plus one for each unlocked sector; with three unlocked sectors the list has
     * 12 rows.
     */
    @Override
    public int getCount() { return this.keys.length + TileCounter.getInstance().countUnlockedSectors(); }

    @Override
    public String getItem(int position) { return null; }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getItemViewType(int position) { return ROW_TYPE_ICON_TEXT_ICON; }

    @Override
    public int getViewTypeCount() { return 1; }

    @Override
    public boolean hasStableIds() { return false; }

    public Bitmap getIcon(int position) {
        // Goes through getKey, so a sector row gets its section icon and an action row gets its
        // mapped icon.
        return this.strings.loadIcon(MapMaterialAdapter.iconByKey.get(getKey(position)));
    }

    
    /**
     * Positions 0 and 1 map straight to keys, the next n positions (n being the unlocked sector
     * count) map to the unlocked sectors in ascending sector order, and later positions shift back
     * by n into keys. With 2 unlocked sectors, position 2 gives the first unlocked sector,
     * position 3 the second, and position 4 gives keys[4 - 2], "load5000". With no unlocked
     * sectors every position indexes keys directly.
     */
    public String getKey(int position) {
        if (position == 0) {
            return this.keys[position];
        }
        if (position == 1) {
            return keys[position];
        }
        
        // unlocked sections follow the first two rows
        int unlockedSectionCount = TileCounter.getInstance().countUnlockedSectors();
        if (unlockedSectionCount > 0) {
            // True for positions up to n + 1, the last sector row.
            if (position - (unlockedSectionCount + 1) <= 0) {
                // Position 2 becomes offset 0, so the first unlocked sector found by the loop
                // matches it.
                int index = Math.abs(2 - position);
                // sectoroffset counts only unlocked sectors, so a locked sector is skipped without
                // using up an offset.
                for (int sectorindex = 1, sectoroffset = 0; sectorindex < sectionNames.length; sectorindex++) {
                    if (TileCounter.getInstance().isSectorUnlocked(sectorindex)) {
                        if (index == sectoroffset) {
                            return sectionNames[sectorindex];
                        }
                        sectoroffset++;
                    }
                }
                // we shouldn't arrive here, we wouldn't know what to return
                Log.v("smma","MMA trap!");
            }
        }
        
        // reset index to match keys
        position = position - unlockedSectionCount;
        return keys[position];
    }

    public String getLabel(int position) {
        String key = getKey(position);
        
        // The remaining-tile row shows its label, a line break and "remaining / limit", with a
        // negative remainder clamped to 0; with remaining -5 and a limit of 20000 the second line
        // reads "0 / 20000".
        if (key.equalsIgnoreCase("AvailableTiles")) {
            int tilesAvailable = TileCounter.getInstance().getRemainingTiles();
            return strings.getString(key) + ":" + "\n" + (tilesAvailable < 0 ? 0 : tilesAvailable) + " / " + TileCounter.getInstance().getTileLimit();
        } else if (key.equalsIgnoreCase("com.ralsaria.swisstopo.swisstopoaboa")) {
            // Without a valid license, the subscription row appends the BuyButton text to its
            // label.
            if (LicenseManager.getInstance().hasValidLicense()) {
                return strings.getString(key);
            } else {
                return strings.getString(key) + " " + strings.getString("BuyButton");
            }
        } else {
            return strings.getString(key);
        }
    }

    
    public Bitmap getSectionCheckIcon(int position) {
        String key = getKey(position);
        // Only sector keys contain "section", so only sector rows get the check icon; other rows
        // get null, which clears the right image on recycled views.
        if (key.contains("section")) {
            return strings.loadIcon("IconCheck");
        }
        return null;
    }

    private static final int ROW_TYPE_ICON_TEXT_ICON = 0;

    public static class ViewHolder {
        public TextView label;
        public ImageView icon;
        public ImageView checkIcon;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // There is only one view type, so any recycled view is an IconTextIconRow that already
        // carries this holder.
        ViewHolder holder = (view != null) ? (ViewHolder) (view.getTag()) : null;
        if (view == null) {
            IconTextIconRow rowLayout = new IconTextIconRow(this.context);

            view = rowLayout;
            holder = new ViewHolder();

            holder.label = rowLayout.getTextView0();
            holder.icon = rowLayout.getImageView0();
            holder.checkIcon = rowLayout.getImageView1();

            view.setTag(holder);
        }

        holder.label.setText(getLabel(position));
        holder.icon.setImageBitmap(getIcon(position));
        holder.checkIcon.setImageBitmap(getSectionCheckIcon(position));
        // Text size is set again on every bind, computed by AppUtil.scaleForDensity from 16.
        holder.label.setTextSize(AppUtil.scaleForDensity(16.0f));

        return view;
    }
}
