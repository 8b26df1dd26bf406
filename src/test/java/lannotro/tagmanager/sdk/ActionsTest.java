/*
 * Checks that every action in a server reply runs for the promo event: the hidden web view loads
 * two pages, a browser intent is started, and the response listener hears each action name. A
 * Robolectric shadow of WebView records each loadUrl call, so the test can also see the script
 * that the hidden view loads after a page finishes.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lannotro.tagmanager.sdk.action.HiddenWebView;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The server's actions. */
@Config(shadows = ActionsTest.RecordingWebView.class)
public class ActionsTest extends HostAppTestCase {

    /** Records the URL of each load in any web view. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates a new shadow for each WebView, so all of them must
         * write to one shared list. It outlives a single test, so each test clears it first.
         */
        static final List<String> LOADED = new CopyOnWriteArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            LOADED.add(url);
        }
    }

    @Test
    public void actionsOfTheReplyRunAndAreHeard() throws Exception {
        RecordingWebView.LOADED.clear();
        startServer();
        startSdk().fireEvent(event("promo"));
        // Four entries are expected: the success callback plus one entry per action. The two URLs
        // come from the single openHiddenWebView action, whose data is a list.
        waitFor(() -> heard.size() == 4 && RecordingWebView.LOADED.size() == 2);

        // The expected order is the reverse of the order the actions appear in SETTINGS.
        assertEquals("[onSucceeded, action setCookie, action openInBrowser, action openHiddenWebView]", heard.toString());
        assertEquals("[http://tags.example:8280/a, http://tags.example:8280/b]", RecordingWebView.LOADED.toString());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://tags.example:8280/offer", browser.getDataString());
        // Masking with FLAG_ACTIVITY_NEW_TASK tests only that flag, so any other flags the SDK
        // adds do not break the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void scriptWaitsForThePageToFinishLoading() {
        RecordingWebView.LOADED.clear();
        // endProcess sets UiThreadHandler's handler to null after every test, so it has to be set
        // up again here before the HiddenWebView is used.
        UiThreadHandler.initialize();
        HiddenWebView view = new HiddenWebView(app);
        view.openUrl("http://tags.example:8280/a");
        view.executeJavaScript("track()");
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper has run, only the page load has happened. The script was requested
        // before the page finished loading, so it is still held back.
        assertEquals("[http://tags.example:8280/a]", RecordingWebView.LOADED.toString());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The test calls the client's page callbacks by hand in place of a real load. When
        // onPageFinished runs, the held script is loaded as a javascript: URL inside a try/catch,
        // so any error the script throws is swallowed.
        client.onPageStarted(view, "http://tags.example:8280/a", null);
        client.onPageFinished(view, "http://tags.example:8280/a");
        assertEquals("[http://tags.example:8280/a, javascript:try{track()}catch(e){}]", RecordingWebView.LOADED.toString());
    }
}
