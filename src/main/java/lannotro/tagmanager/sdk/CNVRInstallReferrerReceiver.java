package lannotro.tagmanager.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
	    
		Bundle bundle = intent.getExtras();
		String referrerText = bundle.getString("referrer");
		
                // Persist `referrer`.
		SdkPreferences.persistInstallReferrer(referrerText);
	}
}
