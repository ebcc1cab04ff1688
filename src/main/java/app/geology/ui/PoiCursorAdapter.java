/*
 * Renders each point-of-interest cursor row as an IconTextIconRow: a type icon chosen from column
 * 0, the name from column 1 and a right-arrow icon. newView builds an empty row and fills it
 * through bindView. CursorAdapter also calls bindView when reusing a row, so all layout and
 * content setup lives there.
 */
package app.geology.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import app.resources.AssetController;
import app.ui3.IconTextIconRow;
import app.util.AppUtil;
import com.ralsaria.smma.geology.GeologyController;

class PoiCursorAdapter extends CursorAdapter {

    public PoiCursorAdapter(Context ac, Cursor poiCursor) {
        // true asks CursorAdapter to requery the cursor when its content changes.
        super(ac, poiCursor, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor poiCursor) {
        // Layout params are rebuilt on every bind, sizing the icon at 39 units scaled by
        // AppUtil.scaleToPixels.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppUtil.scaleToPixels(39),AppUtil.scaleToPixels(39));
        iconParams.weight = 0;
        iconParams.rightMargin = AppUtil.scaleToPixels(21);
        iconParams.leftMargin = AppUtil.scaleToPixels(21);
        iconParams.bottomMargin = AppUtil.scaleToPixels(8);
        iconParams.topMargin = AppUtil.scaleToPixels(8);
        iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        String poiTypeName = GeologyController.poiTypeName(poiCursor.getInt(0));

        IconTextIconRow row = (IconTextIconRow)view;
        Bitmap image = AssetController.getInstance().loadIcon(poiTypeName);
        row.getImageView0().setImageBitmap(image);
        row.getImageView0().setLayoutParams(iconParams);
        row.getTextView0().setText(poiCursor.getString(1));
        row.getTextView0().setSingleLine();
        row.getTextView0().setTextSize(AppUtil.scaleForDensity(12));

        row.getImageView1().setImageBitmap(AssetController.getInstance().loadIcon("rightarrow"));
    }

    @Override
    public View newView(Context context, Cursor poiCursor, ViewGroup parent) {
        IconTextIconRow row = new IconTextIconRow(context);

        bindView(row, context, poiCursor);

        return row;
    }

}
