/*
 * Builds the JSON-RPC 2.0 request body for a tag sync event and returns it as a string. build
 * wraps a params object that buildParamsJson assembles from stored preferences, the package name,
 * the event's fields and nested device-data, location and app-info objects. Each nested object has
 * its own protected method, which GetEventDeviceInfoBuilder overrides. Every object is filled
 * through a MyParamsJson, whose isValid override decides which values count as present; required
 * keys use putRequired and optional ones use put. All timestamps pass through toTimeString.
 */
package lannotro.tagmanager.sdk.event;

import android.content.Context;
import android.location.Location;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;
import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.misc.ParamsJson;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEventDeviceInfoBuilder implements DeviceInfoBuilder {
  /**
   * Fourteen digits with no separators, year first, so these strings sort in time order.
   */
  private static final String DATE_FORMAT = "yyyyMMddHHmmss";

  @Override
  public String build(Context appContext, CNVRTagSyncEvent syncEvent) {
    try {
      ParamsJson paramsJson = new MyParamsJson();
      paramsJson.putRequired(JsonKeyword.JSON_VERSION, "2.0");
      paramsJson.putRequired(JsonKeyword.METHOD, TagConstants.Method.SYNC_EVENT);
      // Every helper receives the application context rather than the caller's context. A null
      // appContext throws NullPointerException here.
      paramsJson.putRequired(JsonKeyword.PARAMS, buildParamsJson(appContext.getApplicationContext(), syncEvent));
      // Each call draws a fresh random UUID, so two builds of the same event carry different ids.
      paramsJson.putRequired(JsonKeyword.ID, UUID.randomUUID().toString());
      return paramsJson.getJsonObject().toString();
    } catch (JSONException e) {
      Logger.e("This must a fatal exception: " + e.getMessage(), e);
      return "";
    }
  }

  /**
   * Keys of the JSON-RPC envelope that build writes.
   */
  static final class JsonKeyword {
    final static String JSON_VERSION = "jsonrpc";
    final static String METHOD = "method";
    final static String PARAMS = "params";
    final static String ID = "id";

    /**
     * Throwing AssertionError here, and in the other keyword holders, blocks instantiation even
     * through reflection.
     */
    private JsonKeyword() {
      throw new AssertionError("JsonKeyword can't be instantiated!");
    }
  }

  /**
   * buildParamsJson writes all nine of these keys, while GetEventDeviceInfoBuilder writes four of
   * them.
   */
  static final class ParamKeyword {
    final static String SITE_ID = "siteId";
    final static String APP_ID = "appId";
    final static String VERSION = "version";
    final static String EVENT_GROUP = "eventGroup";
    final static String EVENTS = "events";
    final static String EVENT_TIME = "eventTime";
    final static String DEVICE_DATA = "deviceData";
    final static String APP_INFO = "appInfo";
    final static String EVENT_DATA = "eventData";

    private ParamKeyword() {
      throw new AssertionError("ParamKeyword can't be instantiated!");
    }
  }

  static final class DeviceDataKeyword {
    final static String ID = "id";
    final static String IP = "ip";
    final static String CONNECTION_TYPE ="connectionType";
    final static String CARRIER = "carrier";
    final static String LOCATION = "location";
    final static String OS = "os";
    final static String HARDWARE = "hardware";
    final static String LANG = "lang";
    final static String DO_NOT_TRACK = "dnt";

    private DeviceDataKeyword() {
      throw new AssertionError("DeviceDataKeyword can't be instantiated!");
    }
  }

  static final class LocationKeyword {
    final static String LATITUDE ="latitude";
    final static String LONGITUDE = "longitude";
    final static String ACCURACY = "accuracy";
    final static String TIMESTAMP = "timestamp";

    private LocationKeyword() {
      throw new AssertionError("LocationKeyword can't be instantiated!");
    }
  }

  static final class AppInfoKeyword {
    final static String APP_INSTALL_TIME ="appInstallTime";
    final static String GP_INSTALL_REFERRER ="gpInstallReferrer";
    final static String SDK_VERSION = "sdkVersion";

    private AppInfoKeyword() {
      throw new AssertionError("AppInfoKeyword can't be instantiated!");
    }
  }

  /**
   * Eight of the nine keys go through putRequired, and only eventData, taken from the event's
   * extras, is optional. deviceData and appInfo are required objects, so under
   * MyParamsJson.isValid they must hold at least one key.
   */
  protected JSONObject buildParamsJson(Context appContext, CNVRTagSyncEvent syncEvent) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager(appContext);

    paramsJson.putRequired(ParamKeyword.SITE_ID, SdkPreferences.getSiteId());
    paramsJson.putRequired(ParamKeyword.VERSION, TagConstants.JSON_RPC_API_VERSION);
    paramsJson.putRequired(ParamKeyword.APP_ID, deviceInfoManager.getPackageName());
    paramsJson.putRequired(ParamKeyword.EVENTS, new JSONArray(syncEvent.getEvents()));
    paramsJson.putRequired(ParamKeyword.EVENT_GROUP, syncEvent.getGroup());
    paramsJson.putRequired(ParamKeyword.DEVICE_DATA, buildDeviceDataJson(appContext));
    // The event time goes out as a 14-digit GMT string, never as raw milliseconds.
    paramsJson.putRequired(ParamKeyword.EVENT_TIME, toTimeString(syncEvent.getEventTime()));
    paramsJson.putRequired(ParamKeyword.APP_INFO, buildAppInfoJson(appContext));
    paramsJson.put(ParamKeyword.EVENT_DATA, new JSONObject(syncEvent.getExtras()));
    return paramsJson.getJsonObject();
  }

  /**
   * All device fields use the optional put except dnt. DeviceInfoManager and SdkPreferences are
   * queried again on each build.
   */
  protected JSONObject buildDeviceDataJson(Context appContext) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager(appContext);
    paramsJson.put(DeviceDataKeyword.IP, deviceInfoManager.getIpAddress());
    paramsJson.put(DeviceDataKeyword.CONNECTION_TYPE, deviceInfoManager.getConnectionType());
    paramsJson.put(DeviceDataKeyword.CARRIER, deviceInfoManager.getCarrier());
    // The location value is an empty JSONObject when no last location is known.
    paramsJson.put(DeviceDataKeyword.LOCATION, buildLocationJson(appContext));
    paramsJson.put(DeviceDataKeyword.OS, deviceInfoManager.getAndroidVersion());
    paramsJson.put(DeviceDataKeyword.HARDWARE, deviceInfoManager.getManufactureAndModel());
    paramsJson.put(DeviceDataKeyword.LANG, deviceInfoManager.getLanguage());
    paramsJson.put(DeviceDataKeyword.ID, SdkPreferences.getAdvertisingId());
    // A boolean is neither null, a String nor a JSONObject, so isValid accepts it, and false still
    // counts as present.
    paramsJson.putRequired(DeviceDataKeyword.DO_NOT_TRACK, SdkPreferences.isLimitAdTrackingEnabled());
    return paramsJson.getJsonObject();
  }

  /**
   * Returns an empty JSONObject, not null, when the device reports no last location. Otherwise all
   * four fields are set, with the fix time converted by toTimeString.
   */
  protected JSONObject buildLocationJson(Context appContext) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager(appContext);
    Location location = deviceInfoManager.getLastLocation();
    if (location != null) {
      paramsJson.put(LocationKeyword.LATITUDE, location.getLatitude());
      paramsJson.put(LocationKeyword.LONGITUDE, location.getLongitude());
      paramsJson.put(LocationKeyword.ACCURACY, location.getAccuracy());
      paramsJson.put(LocationKeyword.TIMESTAMP, toTimeString(location.getTime()));
    }
    return paramsJson.getJsonObject();
  }

  protected JSONObject buildAppInfoJson(Context appContext) throws MissingRequiredParamsException, JSONException {
    ParamsJson paramsJson = new MyParamsJson();
    DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager(appContext);
    // The install time is looked up for this app's own package name and formatted like every other
    // timestamp.
    paramsJson.put(AppInfoKeyword.APP_INSTALL_TIME, toTimeString(deviceInfoManager.getPackageInstalledTime(deviceInfoManager.getPackageName())));
    paramsJson.put(AppInfoKeyword.GP_INSTALL_REFERRER, SdkPreferences.getInstallReferrer());
    // This SDK version differs from the JSON_RPC_API_VERSION payload version in params.
    paramsJson.put(AppInfoKeyword.SDK_VERSION, TagConstants.SDK_BUILD);
    return paramsJson.getJsonObject();
  }

  /**
   * Formats epoch milliseconds as yyyyMMddHHmmss in GMT. For example, 0 gives "19700101000000",
   * and 90061000 (one day, one hour, one minute and one second) gives "19700102010101".
   */
  protected static String toTimeString(long milliseconds) {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps the digits ASCII whatever the device locale.
    final DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(new Date(milliseconds));
  }

  /**
   * null, an empty String, an empty MyParamsJson and an empty JSONObject are invalid. Anything
   * else is valid, including 0, false and an empty JSONArray, such as an empty events list.
   */
  static class MyParamsJson extends ParamsJson {
    @Override
    public boolean isValid(Object o) {
      if (o == null) {
        return false;
      }

      if (o instanceof String) {
        return ((String) o).length() != 0;
      }

      if (o instanceof MyParamsJson) {
        return !((MyParamsJson) o).isEmpty();
      }

      if (o instanceof JSONObject) {
        return ((JSONObject)o).length() != 0;
      }
      return true;
    }
  }

}
