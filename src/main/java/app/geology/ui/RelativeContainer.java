/*
 * A RelativeLayout subclass whose only constructor passes a null context to the superclass.
 */
package app.geology.ui;

import android.widget.RelativeLayout;

public class RelativeContainer extends RelativeLayout {

    protected RelativeContainer(){
        super(null);
    }
}
