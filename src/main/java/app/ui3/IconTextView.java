package app.ui3;

import android.content.Context;

/**
 * An icon with a text: an IconTextIconRow whose right icon stays empty.
 */
public class IconTextView extends IconTextIconRow {

    public IconTextView(Context context) {
        super(context);
    }
}
