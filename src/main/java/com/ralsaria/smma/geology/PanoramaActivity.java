/*
 * Shows one or two panorama images full screen in a WebView, taken from the "url0" and "url1"
 * extras. The first available URL is displayed. A tap on the image link or a long press advances:
 * from the first image it starts a new PanoramaActivity that carries only the second URL, and from
 * the second image it finishes. Two images are therefore shown by two stacked activities.
 */
package com.ralsaria.smma.geology;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class PanoramaActivity extends Activity
{
	// vars ===============================================================
	
	private RelativeLayout layout;
	private WebView webView;
	private String firstUrl = null;
	private String secondUrl = null;
	/**
	 * 0 while showing url0 and 1 while showing url1, which controls what advance does.
	 */
	private int panoramaIndex;
	
	
	// private ====================================
	
	
	private String imageHtml(String url)
	{
		// Wraps the image in a link to "touch" so a tap becomes a navigation that
		// shouldOverrideUrlLoading turns into advance.
		return "<a href=\"touch\"> <img src=\""+url+"\" /> </a>";
	}

	
		
	
	// public ==================================

	
	public void advance()
	{
		// On the first image with no second URL, nothing happens.
		if (panoramaIndex == 0 && secondUrl != null)
		{
			Intent newIntent = new Intent(this, PanoramaActivity.class);
			newIntent.putExtra("url1", secondUrl);
			startActivityForResult(newIntent, 1);
		}
		else if (panoramaIndex == 1)
		{
			finish();
		}
	}
	
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		firstUrl = intent.getStringExtra("url0");
		secondUrl = intent.getStringExtra("url1");

		// requestWindowFeature must be called before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		layout = new RelativeLayout(this);
		layout.setId(300);
		
		RelativeLayout.LayoutParams bodyLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(bodyLayout);
		setContentView(layout);
		
		// Add a web view showing the panorama image
		WebView newWebView = new WebView(this);
		newWebView.setId(301);
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		
		newWebView.setLayoutParams(webParams);
		newWebView.setVerticalScrollBarEnabled(true);
		newWebView.setHorizontalScrollBarEnabled(true);
		newWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				advance();
				// Returning true stops the WebView from loading the "touch" link.
				return true;
			}
		});
		newWebView.getSettings().setUseWideViewPort(true);
		newWebView.getSettings().setLoadWithOverviewMode(true);
		newWebView.getSettings().setBuiltInZoomControls(true);
		newWebView.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View view)
			{
				advance();
				return true;
			}
		});
		layout.addView(newWebView);
		webView = newWebView;
		
		// Pick the image to show
		String url = firstUrl;
		panoramaIndex = 0;
		// An instance started by advance has only "url1", so it shows the second image with index
		// 1.
		if (url == null)
		{
			url = secondUrl;
			panoramaIndex = 1;
		}
		
		// Relative image sources resolve against the app's geology icon assets, while the search
		// screen passes absolute URLs.
		newWebView.loadDataWithBaseURL("file:///android_asset/icons/geology/", imageHtml(url), "text/html", "UTF-8", null);
		
		super.onCreate(savedInstanceState);
	}


}
