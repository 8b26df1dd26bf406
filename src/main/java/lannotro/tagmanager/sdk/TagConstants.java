package lannotro.tagmanager.sdk;

/**
 * All intent values belong here.
 *
 */
public final class TagConstants {

    /**
     * Key name for the site id entry; lookups must use this exact string.
     */
    public final static String SITE_ID_META_DATA_KEY = "lannotroSiteId";

    public final static String SDK_BUILD = "1.0.5";
    
    public final static String JSON_RPC_API_VERSION = "1.0.0";
    
    /**
     * Throws so that even a reflective call cannot create an instance, since the class only holds
     * constants.
     */
    private TagConstants() {
        throw new AssertionError();
    }

    /**
     * Intent action strings; each value must stay distinct so receivers can tell the actions
     * apart.
     */
    public static class Intent {

        public static final String REQUEST_SUCCESS = "tagmanager.request.success";

        public static final String REQUEST_FAILURE = "tagmanager.request.failure";

        public final static String ALARM_SCHEDULER_RECEIVER = "tagmanager.alarm.receiver";

        private Intent() {
        }

        public static final String RESPONSE_ACTION_PERFORM = "tagmanager.response.perform";
    }

    /**
     * Method type from service
     * 
     *
     */
    public class Method {
        private Method() {
        }

        public static final String SYNC_EVENT = "syncEvent";
        public static final String GET_EVENTS = "getEvents";
    }

    public static class Action {
        private Action() {
        }

        /**
         * ActionFactory and ActionTable both key on these exact strings.
         */
        public static final String ACTION_OPEN_BROWSER = "openInBrowser";
        public static final String ACTION_OPEN_HIDDEN_WEBVIEW = "openHiddenWebView";
    }

}
