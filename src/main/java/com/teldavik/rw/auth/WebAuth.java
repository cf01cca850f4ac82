/*
 * Detects whether the network redirects an HTTP request by loading a ping page in one shared,
 * cache-free WebView and checking where loading ends. startRequiredCheck starts or reuses a check
 * and returns its FutureResult. The page callback sets that handle's required flag and meets
 * isRequired at a two-party barrier, and isRequired waits at most a minute for it.
 */
package com.teldavik.rw.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldavik.rw.Common;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WebAuth {
    protected static final String TAG = WebAuth.class.getSimpleName();

    /**
     * Serves both as the reuse window in startRequiredCheck and as the longest wait in isRequired.
     */
    private static final long TIMEOUT = 1000 * 60; // 1min
    private static WebView sWebView = null;
    private static FutureResult sResult = null;
    private static long sTimestamp = 0L;

    public static class FutureResult {
        public long id;
        public boolean required = false;
        public CyclicBarrier barrier;

        private FutureResult(final long timestamp) {
            id = timestamp;
        }
    };

    public static Uri makeUri(final long timestamp) {
        return Uri.parse("http://files.carrier.example/public/ping/index.html?" + timestamp);
    }

    private static WebViewClient createWebViewClientForAuth(final long timestamp, final FutureResult result) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (Common.dbg())
                    Log.i(TAG, "page load finished " + url);

                /* landing anywhere but the ping page means the network redirected us */
                final boolean republicPage = url.equals(makeUri(timestamp).toString());
                result.required = !republicPage;
                // Read once: isRequired or a new check may detach it meanwhile.
                final CyclicBarrier barrier = result.barrier;
                if (barrier != null) {
                    try {
                        if (Common.dbg()) {
                            Log.d(TAG, "awaiting barrier timestamp " + timestamp);
                        }
                        // A zero wait trips the barrier only if isRequired is already waiting.
                        // Otherwise it times out and breaks the barrier, so a later isRequired
                        // gets a BrokenBarrierException at once and returns the flag set here
                        // instead of waiting.
                        barrier.await(0, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
                    }
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static WebView createWebViewForAuth(final Context context, final long timestamp, final FutureResult result) {
        final WebView webView = new WebView(context);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClientForAuth(timestamp, result));
        return webView;
    }

    public static FutureResult startRequiredCheck(final Context context) {
        // Example: a check started at elapsed time 100000 is handed out again to a call at 130000,
        // but a call at 160000 starts a new one. isRequired sets sTimestamp to 0, so the next call
        // after a collected result starts fresh.
        if (sTimestamp != 0 && sTimestamp + TIMEOUT > SystemClock.elapsedRealtime())
            return sResult;
        final long timestamp = SystemClock.elapsedRealtime();
        sTimestamp = timestamp;
        // Detaching the barrier means isRequired on the previous handle no longer waits, unless it
        // already holds the barrier.
        if (sResult != null)
            sResult.barrier = null;
        final CyclicBarrier barrier = new CyclicBarrier(2);
        sResult = new FutureResult(timestamp);
        sResult.barrier = barrier;
        final Uri uri = makeUri(timestamp);
        if (sWebView == null) {
            sWebView = createWebViewForAuth(context, timestamp, sResult);
        } else {
            // The previous load is stopped and the client replaced, so finished pages now update
            // the new handle and are compared against the new URL.
            sWebView.stopLoading();
            sWebView.setWebViewClient(createWebViewClientForAuth(timestamp, sResult));
        }
        sWebView.loadUrl(uri.toString());
        return sResult;
    }

    /**
     * Must not block the thread that delivers WebView callbacks, or onPageFinished cannot run
     * before the timeout. A handle already collected or replaced returns its flag without waiting.
     */
    public static boolean isRequired(FutureResult handle) {
        // Read once: a new check may detach it from this handle meanwhile.
        final CyclicBarrier barrier = handle.barrier;
        if (barrier != null) {
            try {
                if (Common.dbg()) {
                    Log.d(TAG, "awaiting barrier id " + handle.id);
                }
                // On timeout, interrupt or a broken barrier, the flag keeps whatever was last set,
                // which is false if no page has finished. An interrupt stays set for the caller.
                barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (BrokenBarrierException | TimeoutException e) {
            }
            // Repeat calls on this handle now return at once, and the next startRequiredCheck
            // loads a new page.
            handle.barrier = null;
            sTimestamp = 0;
        }
        return handle.required;
    }
}
