/*
 * Sets up a subclass's WebView to render HTML scaled to its width. JavaScript is enabled, the
 * fragment is exposed to page scripts as "HtmlViewer", and the view stays invisible until loading
 * ends. URLs containing "android_asset" load inside the WebView, and any other URL is handed to an
 * external ACTION_VIEW activity. After each page loads, an injected script zooms the body to fit
 * and calls loadFinished, which reveals the view. webView must be assigned before initWebView
 * runs.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elratra.emailsecure.model.Core;

public abstract class FragmentsWithWebView extends BaseSwipingFragment {
    private static final String TAG = FragmentsWithWebView.class.getSimpleName();
    protected WebView webView;

    protected void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.addJavascriptInterface(FragmentsWithWebView.this, "HtmlViewer");

        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // Returning false for asset URLs lets the WebView load them itself.
                if(url.contains("android_asset")){
                    // local asset pages load inside the WebView
                }else{
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    }
                    // External links count as handled even when starting the activity failed, so
                    // the WebView never navigates to them.
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Core.writeLog(TAG, "onPageFinished");

                int contentWidth = view.getWidth();
                // Converts the view width from pixels to density-independent units: 1080 px at
                // density 3 gives 360, and a body scrollWidth of 720 then yields a zoom of 0.5.
                int scale = (int) (contentWidth / metrics.density);
                webView.loadUrl("javascript:var scale = "+scale+" / document.body.scrollWidth; document.body.style.zoom = scale; window.HtmlViewer.loadFinished();");
            }
        });
    }

    @JavascriptInterface
    public void loadFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }
}
