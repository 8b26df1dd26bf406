/*
 * Builds the JSON-RPC 2.0 body for a GET_EVENTS request. It keeps the parent's envelope shape,
 * keyword classes and MyParamsJson validation. Its params carry only siteId, version, appId and a
 * deviceData object that holds just the advertising id, so no events, event time, app info or
 * location are sent.
 */
package lannotro.tagmanager.sdk.event;

import android.content.Context;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;
import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.misc.ParamsJson;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEventDeviceInfoBuilder extends SyncEventDeviceInfoBuilder {

  @Override
  public String build(Context appContext, CNVRTagSyncEvent syncEvent) {
    try {
      ParamsJson paramsJson = new MyParamsJson();
      paramsJson.putRequired(JsonKeyword.JSON_VERSION, "2.0");
      // Only the method name differs from the parent build. The params come from the overrides
      // below, just as they would if the parent build were called, because those methods are
      // dispatched virtually.
      paramsJson.putRequired(JsonKeyword.METHOD, TagConstants.Method.GET_EVENTS);
      paramsJson.putRequired(JsonKeyword.PARAMS, buildParamsJson(appContext.getApplicationContext(), syncEvent));
      paramsJson.putRequired(JsonKeyword.ID, UUID.randomUUID().toString());
      return paramsJson.getJsonObject().toString();
    } catch (JSONException e) {
      // Only JSONException is caught here; an unchecked MissingRequiredParamsException passes on
      // to the caller.
      Logger.e("This must a fatal exception: " + e.getMessage(), e);
      return "";
    }
  }

  @Override
  protected JSONObject buildParamsJson(Context appContext, CNVRTagSyncEvent syncEvent) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager(appContext);

    paramsJson.putRequired(ParamKeyword.SITE_ID, SdkPreferences.getSiteId());
    paramsJson.putRequired(ParamKeyword.VERSION, TagConstants.JSON_RPC_API_VERSION);
    paramsJson.putRequired(ParamKeyword.APP_ID, deviceInfoManager.getPackageName());
    // Unlike the parent, deviceData is added with put, so it is optional here.
    paramsJson.put(ParamKeyword.DEVICE_DATA, buildDeviceDataJson(appContext));
    return paramsJson.getJsonObject();
  }

  @Override
  protected JSONObject buildDeviceDataJson(Context appContext) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    // The advertising id is the only device field here, and it is added with the optional put.
    paramsJson.put(DeviceDataKeyword.ID, SdkPreferences.getAdvertisingId());
    return paramsJson.getJsonObject();
  }
}
