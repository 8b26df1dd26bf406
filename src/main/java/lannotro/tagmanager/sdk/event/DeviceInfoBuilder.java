package lannotro.tagmanager.sdk.event;

import android.content.Context;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;

/**
 * Helper interface to build request payload
 */
public interface DeviceInfoBuilder {
  /**
   * Returns the request payload as a JSON string for the event.
   */
  String build(Context appContext, CNVRTagSyncEvent syncEvent);
}
