/*
 * Callback for taps on a MapReturnOverlay; the overlay ignores the returned boolean.
 */
package app.ui3;

import android.view.View;

/**
 * MapReturnOverlayClick Listener Interface
 */
public interface OverlayClickListener {
    boolean onOverlayClick(View v);
}
