/*
 * Builds a table row holding one WebView at a fixed scaled height that fills the container's
 * width, with vertical scrolling only; callers load content through getWebView.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import app.util.AppUtil;

/**
 * Table row with a web view.
 */
public class WebRow extends TableRow {

    private WebView webView;
    private LinearLayout container;

    public WebRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        addView(container);
        setOrientation(HORIZONTAL);

        // WebView
        webView = new WebView(context);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                AppUtil.scaleToPixels(150));
        webViewParams.weight = 1.0f;
        // FILL gravity with weight 1 stretches the web view across the spare width, and because
        // the height stays fixed, taller pages scroll inside it.
        webViewParams.gravity = Gravity.FILL;
        webView.setLayoutParams(webViewParams);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        container.addView(webView);
    }

    // Getters/Setters

    public WebView getWebView() {
        return webView;
    }
}
