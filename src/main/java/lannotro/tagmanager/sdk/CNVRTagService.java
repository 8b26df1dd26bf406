package lannotro.tagmanager.sdk;

import android.content.Context;

import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;

/**
 * The robospice service that runs the SDK's requests. They use no cache.
 * 
 */
public class CNVRTagService extends UncachedSpiceService {

    /**
     * SyncEventSpiceRequest checks the connection itself and reports NO_NETWORK, so the
     * service lets every request through to it.
     */
    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        final NetworkStateChecker permissionChecker = super.getNetworkStateChecker();
        return new NetworkStateChecker() {
            @Override
            public boolean isNetworkAvailable(Context context) {
                return true;
            }

            @Override
            public void checkPermissions(Context context) {
                permissionChecker.checkPermissions(context);
            }
        };
    }
}
