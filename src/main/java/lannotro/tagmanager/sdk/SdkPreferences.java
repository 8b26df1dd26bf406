package lannotro.tagmanager.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences access for default TagManager parameters.
 * 
 */
public final class SdkPreferences {

    /** Prevent instantiation. */
    private SdkPreferences() { throw new AssertionError("private SdkPreferences()"); }

    /** Keys used by the preferences class. */
    enum Key {
        INSTALL_REFERRER, 
        SITE_ID, 
        TO_BE_REMOVED_EVENT_IDS,
        GOOGLE_ADVERTISING_ID,
        GOOGLE_LIMIT_TRACKING
    };
    
    /** For accessing the preferences. */
    private static SharedPreferences prefs;

    /** Must be called prior to any operations. */
    public static void initialize(Context context) {
        if (prefs == null) {
                prefs = context.getSharedPreferences(
                        "lannotro.tagmanager.sdk.prefs_1.0.5", Context.MODE_PRIVATE);
        }
    }

        /**
     * Persists install referrer.
     * 
     * @param referrer the raw referrer string to persist
     */
    public static void persistInstallReferrer(String referrer) {
        if (referrer != null)
            prefs.edit().putString(Key.INSTALL_REFERRER.name(), referrer).commit();
    }

    /**
     * Fetches google install INSTALL_REFERRER text.
     * 
     * @return the raw install referrer or null if no referrer or not yet 
     * initialized
     */
    public static String getInstallReferrer() {
        return prefs.getString(Key.INSTALL_REFERRER.name(), null);
    }

        /**
     * Persists the site ID.
     * 
     * @param id
     */
    public static void persistSiteId(String id) {
        if (id != null)
            prefs.edit().putString(Key.SITE_ID.name(), id).commit();
    }

    /**
     * Fetches the site ID. Returns null if not yet persisted.
     * 
     * @return the site ID or null if the site ID has not yet been
         *         persisted
     */
    public static String getSiteId() {
        return prefs.getString(Key.SITE_ID.name(), null);
    }
    
    /**
     * Persists the list of to-be-removed event IDs to shared preferences.
     * 
     * @param willBeRemovedEvents the event IDs to persist
     */
    public static void persistWillBeRemovedEvents(String willBeRemovedEvents) {
        prefs.edit().putString(Key.TO_BE_REMOVED_EVENT_IDS.name(), willBeRemovedEvents).commit();
    }

    /**
     * Fetches the list of to-be-removed event IDs from shared preferences.
     * Returns null if not yet persisted.
     * 
     * @return the event IDs or null if they have not yet been
     *         persisted
     */
    public static String getToBeRemovedEventIds() {
        return prefs.getString(Key.TO_BE_REMOVED_EVENT_IDS.name(), null);
    }
    
    public static void persistIsLimitAdTrackingEnabled(boolean isLimited) {
    	prefs.edit().putBoolean(Key.GOOGLE_LIMIT_TRACKING.name(), isLimited).commit();
    }
    
    public static void persistAdvertisingId(String googleAdvertisingId) {
        if (googleAdvertisingId != null)
            prefs.edit().putString(Key.GOOGLE_ADVERTISING_ID.name(), googleAdvertisingId).commit();
    }
    
    public static String getAdvertisingId() {
    	return prefs.getString(Key.GOOGLE_ADVERTISING_ID.name(), null);
    }
    
    public static boolean isLimitAdTrackingEnabled() {
    	return prefs.getBoolean(Key.GOOGLE_LIMIT_TRACKING.name(), false);
    }
}
