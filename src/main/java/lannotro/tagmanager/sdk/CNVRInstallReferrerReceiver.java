package lannotro.tagmanager.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This extension of BroadcastReceiver receives install intents and persists
 * the referrer string.
 *
 */
public final class CNVRInstallReferrerReceiver extends BroadcastReceiver {
	
        /**
         * Receives and persists the INSTALL_REFERRER string.
         */
	@Override
	public void onReceive(Context context, Intent intent) {
                SdkPreferences.initialize(context);
	    
		// Null, and not persisted, when the intent has no extras.
		String referrerText = intent.getStringExtra("referrer");
		
                // Persist `referrer`.
		SdkPreferences.persistInstallReferrer(referrerText);
	}
}
