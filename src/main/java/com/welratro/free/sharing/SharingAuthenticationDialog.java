/*
 * Shows a sharing service's web sign-in page inside a sized dialog with a colored title bar, an
 * icon and a done button whose click goes to the caller's listener. onCreate builds the layout,
 * styles the title, sizes the window from the screen's shape and density, and only then configures
 * the WebView and loads the URL. A separate spinner dialog is shown while each page loads, and any
 * load error closes the dialog.
 */
package com.welratro.free.sharing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welratro.free.R;

public class SharingAuthenticationDialog extends Dialog{

    static final String TAG = "SharingAuthenticationDialog";
    /**
     * Dialog sizes in density-independent units, width first; onCreate picks one by screen shape.
     */
    static final float[] DIMENSIONS_LANDSCAPE = new float[] {460, 260};
    static final float[] DIMENSIONS_PORTRAIT = new float[] {280, 420};
    static final String FB_ICON = "icon.png";
    static final String DISPLAY_STRING = "touch";
    /**
     * Raw pixel values for the title insets; setPadding takes pixels, so they do not scale with
     * density.
     */
    static final int PADDING = 2;
    static final int MARGIN = 4;
    
    /**
     * Caller's handler for the done button; the dialog does not dismiss itself on that click.
     */
    private View.OnClickListener mListener; 
    private String mUrl;
    private String title;
    private int iconId;
    private int titleColor;
    private ProgressDialog mSpinner;
    private TextView mTitle;
    private WebView mWebView;

    /**
     * Only stores the arguments; the views are built in onCreate when the dialog is first shown.
     */
    public SharingAuthenticationDialog(Context context, String title, int iconId, int titleColor, String url, View.OnClickListener listener) {
        super(context);                
        this.title = title;
        this.iconId = iconId;
        this.titleColor = titleColor;
        this.mUrl = url;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout content = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.sharing_dialog, null);
        
        mTitle = (TextView) content.findViewById(R.id.sharing_dialog_title);  
        // mTitle must be looked up before setUpTitle styles it.
        setUpTitle();
        
        mWebView = (WebView)content.findViewById(R.id.sharing_dialog_webview);
        Button done = (Button) content.findViewById(R.id.sharing_dialog_okbtn);
        done.setOnClickListener(this.mListener);
        
		Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Width below height picks the portrait size, else landscape; a square screen counts as
        // landscape.
        float[] dimensions = (display.getWidth() <  display.getHeight()) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;     
 
        // Each size is scaled by density and rounded: 280 dp at density 1.5 gives 280*1.5+0.5 =
        // 420.5, cast to 420 px.
        setContentView(content, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
        // Runs after the views exist, since it configures mWebView and starts the load.
        setUpWebView();        
    }
    
    /**
     * Shows the title in bold white on titleColor, with the icon on its left and a left inset of
     * MARGIN + PADDING = 6 px.
     */
    private void setUpTitle(){
    	Drawable icon = getContext().getResources().getDrawable(iconId);
    	
    	mTitle.setText(title);
    	mTitle.setTextColor(Color.WHITE);
    	mTitle.setTypeface(Typeface.DEFAULT_BOLD);
    	mTitle.setBackgroundColor(titleColor);
    	mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
    	mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
    	mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);    	
    }
    
    /**
     * Enables JavaScript, form data, DOM storage, a database and an app cache, then loads mUrl as
     * the last step so every setting applies to the first page.
     */
    private void setUpWebView(){
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SharingWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true); // enable JS
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/com.welratro.android/app_database");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // 1024*1024*8 = 8388608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8); // Set max 8MB for cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath("/data/data/com.welratro.android/cache");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url,
                    String databaseIdentifier, long currentQuota,
                    long estimatedSize, long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(TAG, "We exceeded the quota");
                // Grants twice the estimated size, so a 1 MB estimate raises the quota to 2 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded,
                    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(TAG, "We exceeded the cache limit");
                // Likewise grants twice the space the app cache needs.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }
        });
        mWebView.loadUrl(mUrl);
    }
    
    private class SharingWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            Log.d(TAG, "Redirect URL: " + url);
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "Received error in loading url: " + failingUrl + ", errorCode: " + errorCode + ", errorDesc: " + description);
            // Any load error closes the whole dialog, so it must be opened again to retry.
            SharingAuthenticationDialog.this.dismiss();   
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // The spinner shown here is hidden by the matching onPageFinished.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "Webview loaded URL: " + url);
            super.onPageFinished(view, url);
            mSpinner.dismiss();
        }

    }

}
