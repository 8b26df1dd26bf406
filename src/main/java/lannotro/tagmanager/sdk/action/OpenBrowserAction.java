package lannotro.tagmanager.sdk.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the URL of the action's data in the browser.
 */
public class OpenBrowserAction extends AbstractAction {
    private String url;

    public OpenBrowserAction(Context context, Object extra) {
        super(context);
        this.url = (String) extra;
    }

    @Override
    public void execute() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context is the application's, so the browser starts in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
