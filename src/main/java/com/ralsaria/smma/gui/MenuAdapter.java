/*
 * Backs the main menu list with six fixed rows. Each row is bound from parallel title and icon key
 * arrays through AssetController and shown in an icon-text-icon row with a right arrow. getView
 * reuses recycled rows through a ViewHolder stored in the view's tag.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.AssetController;
import app.ui3.IconTextIconRow;

class MenuAdapter extends BaseAdapter {
    /**
     * Parallel arrays: titleKeys[i] and iconKeys[i] describe the same row, so both must keep the
     * same length and order, since getCount uses titleKeys alone.
     */
    private String[] titleKeys, iconKeys;
    private AssetController strings;
    private Context context;

    public MenuAdapter(Activity activity) {
        this.context = activity;
        this.strings = AssetController.initialize(activity);

        titleKeys = new String[] { "MenuShow", "MenuSearch", "MenuNew", "MenuMapmaterial", "MenuSettings", "MenuAbout" };

        iconKeys = new String[] { "IconShow", "IconSearch", "IconPoi", "IconMapmaterial", "IconSettings", "IconAbout" };
    }

    public Bitmap getIcon(final int position) {
        return this.strings.loadIcon(this.iconKeys[position]);
    }

    public Bitmap getArrowIcon(final int position) {
        // Every row gets the same arrow icon; the position argument is not consulted.
        return this.strings.loadIcon("rightarrow");
    }

    @Override
    public int getCount() {
        return titleKeys.length;
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getTitle(int position) {
        return this.strings.getString(this.titleKeys[position]);
    }

    public static class ViewHolder {
        public TextView label;
        public ImageView icon;
        public ImageView arrowIcon;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view already carries its holder in the tag, so only new rows look up their
        // child views.
        ViewHolder holder = (view != null) ? (ViewHolder) (view.getTag()) : null;

        if (view == null) {
            IconTextIconRow rowLayout = new IconTextIconRow(this.context);

            view = rowLayout;
            holder = new ViewHolder();

            holder.label = rowLayout.getTextView0();
            holder.icon = rowLayout.getImageView0();
            holder.arrowIcon = rowLayout.getImageView1();

            view.setTag(holder);
        }

        holder.label.setText(getTitle(position));
        holder.icon.setImageBitmap(getIcon(position));
        holder.arrowIcon.setImageBitmap(getArrowIcon(position));

        return view;
    }
}
