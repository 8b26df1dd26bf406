package lannotro.tagmanager.sdk.action;

import android.content.Context;

import lannotro.tagmanager.sdk.TagConstants;

public class ActionFactory {

    /**
     * Create a action object which is used to perform some action from the tag.
     * 
     * @param context the application context.
     * @param actionName name of the action, defined in {@link ActionTable}
     * @param extra extra data for the action.
     * @return the action object.
     */
    public static Action createAction(Context context, String actionName, Object extra) {
        // Unknown names fall through to DoNothingAction, so the result is never null. A null
        // actionName throws NullPointerException here.
        if (actionName.equals(TagConstants.Action.ACTION_OPEN_BROWSER)) {
            return new OpenBrowserAction(context, extra);
        } else if (actionName.equals(TagConstants.Action.ACTION_OPEN_HIDDEN_WEBVIEW)) {
            // extra must be a JSONArray for this action, or the constructor throws
            // ClassCastException.
            return new OpenHiddenWebViewAction(context, extra);
        }
        return new DoNothingAction(context);
    }
}
