/*
 * Tests where fireEvent gets its site id and what it throws when setup is incomplete. With no
 * stored id, a site id in the manifest meta-data is read and persisted as a string. With no site
 * id at all, fireEvent throws SiteIdNotProvidedException. A denied Wi-Fi state permission makes it
 * throw MissingRequiredPermissionException.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import lannotro.tagmanager.sdk.exception.MissingRequiredPermissionException;
import lannotro.tagmanager.sdk.exception.SiteIdNotProvidedException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;

import org.junit.Test;

/** The site id and the required permissions. */
public class SiteIdTest extends HostAppTestCase {

    @Test
    public void siteIdFromTheManifestMetaDataIsPersistedOnFireEvent() throws Exception {
        CNVRTagManager sdk = startSdk();
        // The Robolectric shadow exposes the package's live ApplicationInfo, so meta-data can be
        // added after the SDK has started.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt(TagConstants.SITE_ID_META_DATA_KEY, 4321);

        sdk.fireEvent(event("purchase"));
        // The int 4321 put in the meta-data comes back as the string "4321".
        assertEquals("4321", CNVRTagManager.getSiteId());
        // No server is started in this test, so the send is expected to end in SERVER_ERROR.
        waitFor(() -> heard.contains(TagErrorCode.SERVER_ERROR));
    }

    @Test
    public void fireEventNeedsASiteIdAndThePermissions() throws Exception {
        // The SDK is initialized directly here, and the next check confirms the manifest holds no
        // site id.
        CNVRTagManager.initialize(app);
        CNVRTagManager sdk = CNVRTagManager.getSdk();
        assertNull(DeviceInfoManager.getDeviceInfoManager(app).getMetaData(TagConstants.SITE_ID_META_DATA_KEY));
        assertThrows(SiteIdNotProvidedException.class, () -> sdk.fireEvent(event("purchase")));

        // The site id is set first, so the second throw can only come from the permission check.
        CNVRTagManager.setSiteId("1234");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertThrows(MissingRequiredPermissionException.class, () -> sdk.fireEvent(event("purchase")));
    }
}
