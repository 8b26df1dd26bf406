package lannotro.tagmanager.sdk.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.util.LinkedList;

/**
 * Hidden webview to load a tracking url
 */
public class HiddenWebView extends WebView {
    /**
     * Set false when a page is opened or starts and true only after queued scripts have run in
     * onPageFinished.
     */
    private volatile boolean pageLoaded = false;
    private LinkedList<String> jsQueue = new LinkedList<String>();
    private String pageUrl;
    /**
     * Static, so the cookie setup below runs only for the first instance in the process.
     */
    private static boolean firstWebView = true;

    @SuppressLint("SetJavaScriptEnabled")
    public HiddenWebView(Context context) {
        super(context);

        // Init
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new MyWebViewClient());

        // Layout
        setClickable(false);
        setEnabled(false);
        setVisibility(VISIBLE);
        // A 1x1 pixel, non-clickable, disabled view loads pages without being usable by the user.
        setLayoutParams(new ViewGroup.LayoutParams(1, 1));

        // Settings
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Pages are always fetched from the network, never from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        if (firstWebView) {
            // createInstance must come before any getInstance() call, including the sync in
            // onPageFinished. Otherwise getInstance() throws IllegalStateException.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeExpiredCookie();
            CookieSyncManager.getInstance().sync();
            firstWebView = false;
        }
    }

    public synchronized void executeJavaScript(final String script) {
        // The try/catch keeps a script error from propagating, e.g. "foo()" becomes
        // "javascript:try{foo()}catch(e){}".
        final String safeString = String.format("javascript:try{%s}catch(e){}", script);
        // Until the page has loaded, the script waits in the queue that onPageFinished drains.
        if (!pageLoaded) {
            jsQueue.add(safeString);
            return;
        }

        // loadUrl must run on the UI thread, so the call is posted instead of made directly.
        UiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Logger.e("executeJavaScript: " + script);
                loadUrl(safeString);
            }
        });
    }

    /**
     * pageUrl is saved before the load is posted so onLoadResource can tell the page itself from
     * its sub-resources.
     */
    public synchronized void openUrl(final String url) {
        // Save page url
        this.pageUrl = url;
        // Scripts requested from now on wait for this page.
        pageLoaded = false;
        // Execute instruction
        UiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    /**
     * Called when {@link MyWebViewClient#onPageStarted(WebView, String, android.graphics.Bitmap)}
     * started. Expecting to be called only once (when page is starting to load)
     */
    private synchronized void onPageStarted() {
        pageLoaded = false;
    }

    /**
     * Called {@link MyWebViewClient#onPageFinished(WebView, String)} called. When this actually
     * happen, {@link MyWebViewClient#onLoadResource(WebView, String)} may have been called many
     * times during this page's life time
     */
    private synchronized void onPageFinished() {
        // Drains queued scripts in FIFO order before pageLoaded turns true.
        String js = jsQueue.poll();
        while (js != null) {
            loadUrl(js);
            js = jsQueue.poll();
        }
        pageLoaded = true;
    }

    /**
     * WebViewClient that intercept the page loading logic
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * If any resource is loaded (header, js lib, js script...)
         */
        private volatile boolean resourceLoaded = false;
        private volatile boolean pageStarted = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation the page starts itself. Only URLs passed to
            // loadUrl are loaded.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String uri, Bitmap favicon) {
            // Update flag
            HiddenWebView.this.onPageStarted();

            if (!pageStarted) {
                pageStarted = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageStarted = false;
            HiddenWebView.this.onPageFinished();
            // Flushes cookies set by the page to persistent storage after each finished load.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Only sub-resources set the flag; the main page URL does not.
            if (!url.equals(pageUrl)) {
                resourceLoaded = true;
            }

            Logger.e("onLoadResource(): " + url);
        }

        /**
         * Each cleanup step is wrapped on its own so that a failure in stopLoading still lets
         * clearView run.
         */
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            try {
                view.stopLoading();
            } catch (Exception e) {
            }

            try {
                view.clearView();
            } catch (Exception e) {
            }
            resourceLoaded = false;

        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.e("HiddenWebView attach to window");
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.e("HiddenWebView detach from window");
        super.onDetachedFromWindow();
    };
}
