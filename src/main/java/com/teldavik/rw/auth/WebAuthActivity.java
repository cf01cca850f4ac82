/*
 * Shows an http or https URL from a VIEW intent in a WebView and reports, through the result
 * extra, whether a page finished loading at exactly that URL. A pause, stop or back press finishes
 * the activity, and a result of false is set then unless true was already recorded.
 */
package com.teldavik.rw.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldavik.rw.Common;
import com.teldavik.rw.lib.R;

public class WebAuthActivity extends Activity {
    protected static final String TAG = WebAuthActivity.class.getSimpleName();

    private boolean mResultSet = false;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        final Uri uri = getIntent().getData();
        
        // Any other intent finishes at once with a false result.
        if (Intent.ACTION_VIEW.equals(action) && uri != null && isWebUri(uri)) {
            setContentView(R.layout.webauth);
    
            WebView webView = (WebView)findViewById(R.id.webview);
            webView.clearHistory();
            webView.clearCache(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    if (Common.dbg())
                        Log.i(TAG, "page load finished " + url);
                
                    // This is an exact string match, so a page finishing anywhere else, such as
                    // after a redirect, leaves the result unset.
                    if (url.equals(uri.toString())) {
                        if (Common.dbg())
                            Log.i(TAG, "successful authentication");
                        setAuthResult(true);
                    }
                }
            });
            webView.loadUrl(uri.toString());
        } else {
            doFinish();
        }
    }

    private static boolean isWebUri(Uri uri) {
        final String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The result code is RESULT_OK either way, and only the boolean extra carries the outcome.
     */
    private void setAuthResult(boolean result) {
        mResultSet = true;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Runs from several lifecycle callbacks, so mResultSet keeps a true result from being
     * overwritten by a later false one.
     */
    private void doFinish() {
        if (!mResultSet)
            setAuthResult(false);
        
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doFinish();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        doFinish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doFinish();
    }
}
