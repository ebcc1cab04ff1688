/*
 * Shows one HTML page in a full-screen WebView, built from the intent extras. If a filename extra
 * is present, the page is read from the limes folder in the app assets and the content extra is
 * dropped. Otherwise the content extra is wrapped in a head that links style.css. The base URL
 * follows the same choice, so relative links resolve either in the limes asset folder or in
 * icons/LGLIcons.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LegendActivity extends Activity 
{

	private RelativeLayout layout;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {

		Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        String html = intent.getStringExtra("content");
        String filename = intent.getStringExtra("filename");
        
        setTitle(title);
        
        // A filename replaces any content extra. Without one, content is wrapped in a head with
        // the stylesheet, touch and viewport settings, and a null content becomes the text null
        // inside the body.
        if(filename != null)
        {
            try
            {
                StringBuilder buf = new StringBuilder();
                InputStream stream = getAssets().open("limes/" + filename);
                BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;

                // readLine strips line endings and the lines are appended with no separator, so a
                // line break that was the only space between two words is lost.
                while ((line = in.readLine()) != null)
                {
                    buf.append(line);
                }

                html = buf.toString();
                in.close();

            }
            catch(Exception e)
            {
                Log.e("bwma", "Exception while reading HTML...");
                e.printStackTrace();
                html = null;
            }
        }
        else html = "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"><style type=\"text/css\">" +
    			"* { -webkit-touch-callout: none; -webkit-user-select: text; -webkit-tap-highlight-color:transparent; }      " +
    			"</style><meta name=\"viewport\" content=\"initial-scale=1.0\" /></head><body>" + html + "</body></html>";
        
        layout = new RelativeLayout(this);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(relParams);

        setContentView(layout);

        WebView webView = new WebView(this);
		relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(relParams);
		
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
			
		// The base URL matches where the page came from, so relative references resolve to
		// neighbouring asset files.
		webView.loadDataWithBaseURL((filename != null ? "file:///android_asset/limes/" : "file:///android_asset/icons/LGLIcons/"), html, "text/html", "UTF-8", null);
	            
	    layout.addView(webView);
        
        // super.onCreate runs after the content view is set and the WebView is loaded.
        super.onCreate(savedInstanceState);
    }
	
}
