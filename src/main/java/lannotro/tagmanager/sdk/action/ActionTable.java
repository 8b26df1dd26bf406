package lannotro.tagmanager.sdk.action;

import lannotro.tagmanager.sdk.TagConstants;

import java.util.HashMap;

public class ActionTable {
    /**
     * Maps action names to their classes. It is filled once in the static block and only read
     * afterwards.
     */
    private static final HashMap<String, Class<?>> ACTIONS_MAP = new HashMap<String, Class<?>>();

    static {
        ACTIONS_MAP.put(TagConstants.Action.ACTION_OPEN_BROWSER, OpenBrowserAction.class);
        ACTIONS_MAP.put(TagConstants.Action.ACTION_OPEN_HIDDEN_WEBVIEW,
                OpenHiddenWebViewAction.class);
    }

    public static boolean hasAction(String actionName) {
        return ACTIONS_MAP.containsKey(actionName);
    }

    /**
     * Get the action in the table.
     * 
     * @param actionName the name of action.
     * @return the corresponding action class. must be a class which implemented {@link Action}
     */
    public static Class<?> getAction(String actionName) {
        // Returns null for a name that is not in the table.
        return ACTIONS_MAP.get(actionName);
    }
}
