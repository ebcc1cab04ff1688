package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralsaria.smma.Main;

import java.io.File;

import app.resources.AssetController;
import app.util.AppUtil;
import app.util.PurchaseController;
import app.util.FileUtils;

public class AboutActivity extends Activity
{

    private RelativeLayout layout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AssetController resources = AssetController.initialize(this);
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        
        setTitle(resources.getString("MenuAbout"));
        
        RelativeLayout.LayoutParams  layoutParams;
        layout = new RelativeLayout(this);
        // The ids 200–210 are what the RelativeLayout rules below refer to (e.g. BELOW 202). They
        // must stay unique and match those rules.
        layout.setId(200);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layout.setLayoutParams(layoutParams);
        
        scrollView.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.WHITE);
        scrollView.addView(layout);
        
        this.setContentView(scrollView);
        
        ImageView logoImageView = new ImageView(this);
        logoImageView.setId(202);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams2.topMargin = AppUtil.scaleToPixels(5);
    	logoImageView.setLayoutParams(layoutParams2);
    	logoImageView.setAdjustViewBounds(true);
        logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // getInstance() relies on the initialize(this) call at the top of onCreate.
        logoImageView.setImageBitmap(AssetController.getInstance().loadIcon("LGL-logo"));
        layout.addView(logoImageView);

        ImageView bannerImageView = new ImageView(this);
        bannerImageView.setId(203);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule( RelativeLayout.BELOW, 202);
        layoutParams3.bottomMargin = AppUtil.scaleToPixels(5);
        bannerImageView.setLayoutParams(layoutParams3);

        bannerImageView.setAdjustViewBounds(true);
        bannerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bannerImageView.setImageBitmap(AssetController.getInstance().loadIcon("Banner"));
        layout.addView(bannerImageView);
        
        TextView tvVersion = new TextView(this);
        tvVersion.setId(208);
        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams7.addRule( RelativeLayout.BELOW, 203);
        layoutParams7.bottomMargin = AppUtil.scaleToPixels(5);
        tvVersion.setLayoutParams(layoutParams7);
        tvVersion.setGravity(Gravity.CENTER_HORIZONTAL);
        tvVersion.setText("Software Version " + AppUtil.getVersionName(this));
        tvVersion.setTextColor(Color.BLACK);
        // Debug builds show the version in red with "intern" appended.
        if(Main.DEBUG)
        {
        	tvVersion.setText("Software Version " + AppUtil.getVersionName(this) + " intern");
        	tvVersion.setTextColor(Color.RED);
        	tvVersion.setTextSize(18);
        }
        layout.addView(tvVersion);
        
        TextView textView = new TextView(this);
        textView.setId(204);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule( RelativeLayout.BELOW, 208);
        layoutParams4.bottomMargin = AppUtil.scaleToPixels(5);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setLayoutParams(layoutParams4);
        textView.setText("© 2014-2021 Landesamt für Geoinformation und Landentwicklung Baden-Württemberg");
        textView.setTextColor(Color.BLACK);
        textView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
               	Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://lgl-bw.de"));  
	        	startActivity(i);
            }
        });
        layout.addView(textView);

        WebView webView = new WebView(this);
        webView.setId(205);
        // Every link tapped in the attribution HTML is handed to an external app. Returning true
        // keeps the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient() 
        {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
	        	startActivity(browserIntent);
	        	return true;
			}
		});
        
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams5.addRule( RelativeLayout.BELOW, 204);
        layoutParams5.bottomMargin = AppUtil.scaleToPixels(5);
        webView.setLayoutParams(layoutParams5);
        
        String val = "<html><head><style>" + "body{\n\tfont-family:Helvetica, Verdana, sans-serif;\n\tfont-size: 14px;\n}\n"
    			+ "\na{\n\tfont-family:Helvetica, Verdana, sans-serif;\n    font-size:14px;\n    text-decoration:none;\n    color: 007aff;\n}\n</style></head><body class=\\\"about\\\">\n"
    			+ "DTK10, DTK50, DGM, Basis-DLM,<br />\nTouristik- und Freizeitinformationen (TFIS) &copy; <a href=\"https://www.lgl-bw.de\">LGL Baden-W&uuml;rttemberg</a><br />\n"
    			+ "DTK250, DTK500, DTK1000 &copy; GeoBasis-DE / <a href=\"https://www.bkg.bund.de\">BKG</a> 2017<br />\nSRTM courtesy of the <a href=\"https://www.usgs.gov\">U.S. Geological Survey</a><br />\n"
    			+ "Geodaten Bodensee-Geodatenpool &copy; <a href=\"https://www.bev.gv.at\">BEV</a>,\n"
    			+ "<a href=\"http://www.ldbv.bayern.de\">LDBV</a>,<a href=\"https://www.lgl-bw.de\">LGL</a>, <a href=\"https://www.swisstopo.admin.ch\">SwissTopo</a><br />\n"
    			+ "Fahrplanauskunft &copy; <a href='http://www.efa-bw.de'>efa-bw</a><br/>"
                + "UNESCO-Welterbe Limes &copy; <a href=\"https://www.deutsche-Limeskommission.de\">Deutsche Limeskommission (DLK)</a><br/>"
                + "</body></html>";

        // The attribution HTML has no base URL, so it has no relative resources to resolve.
        webView.loadDataWithBaseURL("", val, "text/html", "UTF-8", null);

        layout.addView(webView);

        
        ImageView poweredByImageView = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        poweredByImageView.setId(210);
        layoutParams10.addRule(RelativeLayout.BELOW, 205);
        poweredByImageView.setLayoutParams(layoutParams10);
        poweredByImageView.setAdjustViewBounds(true);
        poweredByImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        poweredByImageView.setImageBitmap(AssetController.getInstance().loadIcon("PoweredBy"));
        layout.addView(poweredByImageView);
        
        Button buttonSupport = new Button(this);
        buttonSupport.setId(206);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // BELOW 209 refers to the ID text view added further down. RelativeLayout resolves rules
        // at layout time, so the order of addView does not matter. The three buttons form a chain:
        // Support on the left, Hilfe RIGHT_OF 206, Datenschutz RIGHT_OF 207.
        layoutParams6.addRule(RelativeLayout.BELOW, 209);
        layoutParams6.leftMargin = AppUtil.scaleToPixels(5);
        layoutParams6.bottomMargin = AppUtil.scaleToPixels(13);
        buttonSupport.setLayoutParams(layoutParams6);
        buttonSupport.setText("Support");
        buttonSupport.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bwmm-support.lgl-bw.de"));
            	startActivity(browserIntent);
            }
        });
        layout.addView(buttonSupport);

        Button buttonHilfe = new Button(this);
        buttonHilfe.setId(207);
        RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams9.addRule(RelativeLayout.RIGHT_OF, 206);
        layoutParams9.bottomMargin = AppUtil.scaleToPixels(13);
        buttonHilfe.setLayoutParams(layoutParams9);
        buttonHilfe.setText("Hilfe");
        buttonHilfe.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	File file = new File(FileUtils.getStoragePath() + "Hilfe.pdf");
            	// The PDF is copied from the assets on every tap, so the file exists at the path
            	// the viewer will open.
            	AssetController.getInstance().saveAssetToPath("misc/Hilfe.pdf", FileUtils.getStoragePath() + "Hilfe.pdf");
            	Intent target = new Intent(Intent.ACTION_VIEW);
            	// The authority string must match the FileProvider declared for the app; otherwise
            	// getUriForFile throws.
            	target.setDataAndType(FileProvider.getUriForFile(AboutActivity.this, "com.ralsaria.bwma.provider", file),"application/pdf");
            	// The viewer reads the file through the content URI, so it needs this read grant.
            	target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            	// If no installed app can show a PDF, startActivity throws
            	// ActivityNotFoundException and a toast is shown instead.
            	Intent intent = Intent.createChooser(target, "");
            	try 
            	{
            		startActivity(intent);
            	} 
            	catch (ActivityNotFoundException e) 
            	{
            		Toast.makeText(getApplicationContext(), "Bitte PDF-Reader installieren", Toast.LENGTH_LONG).show();
            	}
            }
        });
        layout.addView(buttonHilfe);

        Button buttonDatenschutz = new Button(this);
        buttonDatenschutz.setId(201);
        RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams8.addRule(RelativeLayout.RIGHT_OF, 207);
        layoutParams8.rightMargin = AppUtil.scaleToPixels(5);
        layoutParams8.bottomMargin = AppUtil.scaleToPixels(13);
        buttonDatenschutz.setLayoutParams(layoutParams8);
        buttonDatenschutz.setText("Datenschutz");
        buttonDatenschutz.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	File file = new File(FileUtils.getStoragePath() + "datenschutz.pdf");
            	// Same flow as Hilfe: copy the asset, share it through the FileProvider URI, fall
            	// back to a toast without a PDF viewer.
            	AssetController.getInstance().saveAssetToPath("misc/datenschutz.pdf", FileUtils.getStoragePath() + "datenschutz.pdf");
            	Intent target = new Intent(Intent.ACTION_VIEW);
            	target.setDataAndType(FileProvider.getUriForFile(AboutActivity.this, "com.ralsaria.bwma.provider", file),"application/pdf");
            	target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            	Intent intent = Intent.createChooser(target, "");
            	try 
            	{
            		startActivity(intent);
            	} 
            	catch (ActivityNotFoundException e) 
            	{
            		Toast.makeText(getApplicationContext(), "Bitte PDF-Reader installieren", Toast.LENGTH_LONG).show();
            	}
            }
        });
        layout.addView(buttonDatenschutz);
        
        TextView textView2 = new TextView(this);
        textView2.setId(209);
        RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams11.addRule(RelativeLayout.BELOW, 210);
        layoutParams11.bottomMargin = AppUtil.scaleToPixels(5);
        layoutParams11.leftMargin = AppUtil.scaleToPixels(10);
        textView2.setGravity(Gravity.LEFT);
        textView2.setLayoutParams(layoutParams11);
        // Shows the identifier returned by PurchaseController.getUdid in gray under the logos.
        textView2.setText("ID: " + PurchaseController.getInstance().getUdid(this));
        textView2.setTextColor(Color.GRAY);
        layout.addView(textView2);

        super.onCreate(savedInstanceState);
    }
    
}
