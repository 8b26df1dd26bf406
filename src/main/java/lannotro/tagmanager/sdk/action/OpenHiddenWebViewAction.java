package lannotro.tagmanager.sdk.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import lannotro.tagmanager.sdk.Logger;

import org.json.JSONArray;

public class OpenHiddenWebViewAction extends AbstractAction {
    private JSONArray extra;

    public OpenHiddenWebViewAction(Context context, Object extra) {
        super(context);
        // Casts at construction, so a non-JSONArray extra fails here rather than in execute().
        this.extra = (JSONArray) extra;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void execute() throws Exception {
        // Uses the application context so the view does not hold an Activity. One view gets every
        // URL, and each openUrl posts a separate load in order.
        final HiddenWebView webView = new HiddenWebView(context.getApplicationContext());
        final int n = extra.length();
        for (int i = 0; i < n; i++) {
            Logger.e("HiddenWebView.execute: " + extra.getString(i));
            webView.openUrl(extra.getString(i));
        }
    }

}
