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
    
    /**
     * The whole view tree is created and attached before super.onCreate is called at the very end.
     */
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
        // These hardcoded ids are what the addRule calls below refer to. Each must stay unique
        // within the layout, and any change must be mirrored in every rule that names it.
        layout.setId(200);
        // The same params object is applied to both the layout and the scroll view, so both fill
        // the screen.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layout.setLayoutParams(layoutParams);
        
        scrollView.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.WHITE);
        scrollView.addView(layout);
        
        this.setContentView(scrollView);
        
        ImageView logoImageView = new ImageView(this);
        logoImageView.setId(202);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The logo is anchored to the top, and the chain of BELOW rules hangs from it.
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoParams.topMargin = AppUtil.scaleToPixels(5);
    	logoImageView.setLayoutParams(logoParams);
    	logoImageView.setAdjustViewBounds(true);
        logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // With adjustViewBounds and CENTER_INSIDE, the image keeps its aspect ratio and the view's
        // height follows the image.
        logoImageView.setImageBitmap(AssetController.getInstance().loadIcon("LGL-logo"));
        layout.addView(logoImageView);

        ImageView bannerImageView = new ImageView(this);
        bannerImageView.setId(203);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule( RelativeLayout.BELOW, 202);
        bannerParams.bottomMargin = AppUtil.scaleToPixels(5);
        bannerImageView.setLayoutParams(bannerParams);

        bannerImageView.setAdjustViewBounds(true);
        bannerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bannerImageView.setImageBitmap(AssetController.getInstance().loadIcon("Banner"));
        layout.addView(bannerImageView);
        
        TextView tvVersion = new TextView(this);
        tvVersion.setId(208);
        RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        versionParams.addRule( RelativeLayout.BELOW, 203);
        versionParams.bottomMargin = AppUtil.scaleToPixels(5);
        tvVersion.setLayoutParams(versionParams);
        tvVersion.setGravity(Gravity.CENTER_HORIZONTAL);
        tvVersion.setText("Software Version " + AppUtil.getVersionName(this));
        tvVersion.setTextColor(Color.BLACK);
        // In debug builds, the same version line gets an intern suffix and is drawn larger and in
        // red.
        if(Main.DEBUG)
        {
        	tvVersion.setText("Software Version " + AppUtil.getVersionName(this) + " intern");
        	tvVersion.setTextColor(Color.RED);
        	tvVersion.setTextSize(18);
        }
        layout.addView(tvVersion);
        
        TextView copyrightText = new TextView(this);
        copyrightText.setId(204);
        RelativeLayout.LayoutParams copyrightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        copyrightParams.addRule( RelativeLayout.BELOW, 208);
        copyrightParams.bottomMargin = AppUtil.scaleToPixels(5);
        copyrightText.setGravity(Gravity.CENTER_HORIZONTAL);
        copyrightText.setLayoutParams(copyrightParams);
        copyrightText.setText("© 2014-2021 Landesamt für Geoinformation und Landentwicklung Baden-Württemberg");
        copyrightText.setTextColor(Color.BLACK);
        copyrightText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
               	Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://lgl-bw.de"));  
	        	startActivity(i);
            }
        });
        layout.addView(copyrightText);

        WebView webView = new WebView(this);
        webView.setId(205);
        // Every link tapped in the attribution page is handed to an external viewer; returning
        // true keeps the WebView on the attribution page.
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
        
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        webViewParams.addRule( RelativeLayout.BELOW, 204);
        webViewParams.bottomMargin = AppUtil.scaleToPixels(5);
        webView.setLayoutParams(webViewParams);
        
        // The attribution page is a fixed string with its own inline CSS, so it needs no asset to
        // style it.
        String attributionHtml = "<html><head><style>" + "body{\n\tfont-family:Helvetica, Verdana, sans-serif;\n\tfont-size: 14px;\n}\n"
    			+ "\na{\n\tfont-family:Helvetica, Verdana, sans-serif;\n    font-size:14px;\n    text-decoration:none;\n    color: 007aff;\n}\n</style></head><body class=\\\"about\\\">\n"
    			+ "DTK10, DTK50, DGM, Basis-DLM,<br />\nTouristik- und Freizeitinformationen (TFIS) &copy; <a href=\"https://www.lgl-bw.de\">LGL Baden-W&uuml;rttemberg</a><br />\n"
    			+ "DTK250, DTK500, DTK1000 &copy; GeoBasis-DE / <a href=\"https://www.bkg.bund.de\">BKG</a> 2017<br />\nSRTM courtesy of the <a href=\"https://www.usgs.gov\">U.S. Geological Survey</a><br />\n"
    			+ "Geodaten Bodensee-Geodatenpool &copy; <a href=\"https://www.bev.gv.at\">BEV</a>,\n"
    			+ "<a href=\"http://www.ldbv.bayern.de\">LDBV</a>,<a href=\"https://www.lgl-bw.de\">LGL</a>, <a href=\"https://www.swisstopo.admin.ch\">SwissTopo</a><br />\n"
    			+ "Fahrplanauskunft &copy; <a href='http://www.efa-bw.de'>efa-bw</a><br/>"
                + "UNESCO-Welterbe Limes &copy; <a href=\"https://www.deutsche-Limeskommission.de\">Deutsche Limeskommission (DLK)</a><br/>"
                + "</body></html>";

        webView.loadDataWithBaseURL("", attributionHtml, "text/html", "UTF-8", null);

        layout.addView(webView);

        
        ImageView poweredByImageView = new ImageView(this);
        RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        poweredByImageView.setId(210);
        // Hangs below the attribution WebView (205) and serves as the anchor (210) for the ID
        // text.
        poweredByParams.addRule(RelativeLayout.BELOW, 205);
        poweredByImageView.setLayoutParams(poweredByParams);
        poweredByImageView.setAdjustViewBounds(true);
        poweredByImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        poweredByImageView.setImageBitmap(AssetController.getInstance().loadIcon("PoweredBy"));
        layout.addView(poweredByImageView);
        
        Button buttonSupport = new Button(this);
        buttonSupport.setId(206);
        RelativeLayout.LayoutParams supportParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // All three buttons align to the parent bottom in one row: Support at the left, Hilfe to
        // the right of 206, and Datenschutz to the right of 207. Support is also set BELOW 209,
        // the ID text, which keeps the button row under the rest of the stack.
        supportParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        supportParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        supportParams.addRule(RelativeLayout.BELOW, 209);
        supportParams.leftMargin = AppUtil.scaleToPixels(5);
        supportParams.bottomMargin = AppUtil.scaleToPixels(13);
        buttonSupport.setLayoutParams(supportParams);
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
        RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        helpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        helpParams.addRule(RelativeLayout.RIGHT_OF, 206);
        helpParams.bottomMargin = AppUtil.scaleToPixels(13);
        buttonHilfe.setLayoutParams(helpParams);
        buttonHilfe.setText("Hilfe");
        buttonHilfe.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// The PDF is copied from the assets to the storage path on each tap before it is
            	// shared, so the viewer gets the packaged copy.
            	File file = new File(FileUtils.getStoragePath() + "Hilfe.pdf");
            	AssetController.getInstance().saveAssetToPath("misc/Hilfe.pdf", FileUtils.getStoragePath() + "Hilfe.pdf");
            	Intent target = new Intent(Intent.ACTION_VIEW);
            	// getUriForFile needs a FileProvider registered under this authority whose
            	// configured paths cover the storage folder, or it throws. The read-grant flag
            	// lets the chosen viewer open the content URI.
            	target.setDataAndType(FileProvider.getUriForFile(AboutActivity.this, "com.ralsaria.bwma.provider", file),"application/pdf");
            	target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            	// The chooser lets the user pick a viewer. If none can handle a PDF, startActivity
            	// throws ActivityNotFoundException and a toast asks the user to install a PDF
            	// reader.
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
        RelativeLayout.LayoutParams privacyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        privacyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        privacyParams.addRule(RelativeLayout.RIGHT_OF, 207);
        privacyParams.rightMargin = AppUtil.scaleToPixels(5);
        privacyParams.bottomMargin = AppUtil.scaleToPixels(13);
        buttonDatenschutz.setLayoutParams(privacyParams);
        buttonDatenschutz.setText("Datenschutz");
        buttonDatenschutz.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Same copy-then-share sequence as the help button, here for the privacy PDF.
            	File file = new File(FileUtils.getStoragePath() + "datenschutz.pdf");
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
        
        TextView idText = new TextView(this);
        idText.setId(209);
        RelativeLayout.LayoutParams idParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        idParams.addRule(RelativeLayout.BELOW, 210);
        idParams.bottomMargin = AppUtil.scaleToPixels(5);
        idParams.leftMargin = AppUtil.scaleToPixels(10);
        idText.setGravity(Gravity.LEFT);
        idText.setLayoutParams(idParams);
        // Shows the identifier returned by PurchaseController, in grey, under the powered-by
        // image.
        idText.setText("ID: " + PurchaseController.getInstance().getUdid(this));
        idText.setTextColor(Color.GRAY);
        layout.addView(idText);

        super.onCreate(savedInstanceState);
    }
    
}
