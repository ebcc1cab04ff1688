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
        super(ac, poiCursor, true);
    }

    @Override
    public void bindView(View view, Context arg1, Cursor poiCursor) {
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(AppUtil.scaleToPixels(39),AppUtil.scaleToPixels(39));
        layoutParams2.weight = 0;
        layoutParams2.rightMargin = AppUtil.scaleToPixels(21);
        layoutParams2.leftMargin = AppUtil.scaleToPixels(21);
        layoutParams2.bottomMargin = AppUtil.scaleToPixels(8);
        layoutParams2.topMargin = AppUtil.scaleToPixels(8);
        layoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        String poiTypeName = GeologyController.poiTypeName(poiCursor.getInt(0));

        IconTextIconRow row = (IconTextIconRow)view;
        Bitmap image = AssetController.getInstance().loadIcon(poiTypeName);
        row.getImageView0().setImageBitmap(image);
        row.getImageView0().setLayoutParams(layoutParams2);
        row.getTextView0().setText(poiCursor.getString(1));
        row.getTextView0().setSingleLine();
        row.getTextView0().setTextSize(AppUtil.scaleForDensity(12));

        row.getImageView1().setImageBitmap(AssetController.getInstance().loadIcon("rightarrow"));
    }

    @Override
    public View newView(Context arg0, Cursor poiCursor, ViewGroup parent) {
        IconTextIconRow row = new IconTextIconRow(arg0);

        bindView(row, arg0, poiCursor);

        return row;
    }

}
