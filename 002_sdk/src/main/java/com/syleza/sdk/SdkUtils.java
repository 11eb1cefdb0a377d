package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for logging, id creation, hashing, preferences and fire-and-forget network sends
 * used across the SDK.
 */
public class SdkUtils {
  static final String tag = SdkUtils.class.getSimpleName();

  /**
   * Keyed by exact runtime class, so toBundle only accepts these five boxed types and rejects
   * subclasses.
   */
  private static final Map<Class<?>, BundleWriter> converters;
  static {
    converters = new HashMap<Class<?>, BundleWriter>();
    converters.put(Boolean.class, new BooleanBundleWriter());
    converters.put(Integer.class, new IntegerBundleWriter());
    converters.put(Long.class, new LongBundleWriter());
    converters.put(Double.class, new DoubleBundleWriter());
    converters.put(String.class, new StringBundleWriter());
  }

  protected static Set<LogLevel> enabledLevels = new HashSet<LogLevel>();
  protected static void log(LogLevel loglevel, String tag, String message) {
    log(loglevel, Log.DEBUG, tag, message);
  }

  protected static void log(LogLevel logLevel, int level, String tag, String message) {
    if (isLevelEnabled(logLevel)) {
      // Adds the "QG." prefix only once, so tags that already carry it are not doubled.
      if (!tag.startsWith("QG.")) {
        tag = "QG." + tag;
      }

      Log.println(level, tag, message);
      // Prints a stack trace of this call site so developer errors show where they were logged.
      if (logLevel == LogLevel.DEVELOPER_ERRORS) {
        (new Exception()).printStackTrace();
      }
    }
  }

  public static void initEnabledLevels() {
    enabledLevels.add(LogLevel.GCM);
    enabledLevels.add(LogLevel.DEVELOPER_ERRORS);
  }

  /**
   * An empty set is treated as unset and refilled with the defaults, so removing every level
   * brings GCM and DEVELOPER_ERRORS back.
   */
  public static boolean isLevelEnabled(LogLevel logLevel) {
    if (enabledLevels.size() == 0) {
      initEnabledLevels();
    }

    return enabledLevels.contains(logLevel);
  }

  /**
   * Checks the level before formatting so disabled messages skip String.format.
   */
  protected static void logFormatted(LogLevel logLevel, String tag, String message, Object... args) {
    if(isLevelEnabled(logLevel)) {
      log(logLevel, Log.DEBUG, tag, String.format(message, args));
    }
  }

  protected static String buildApiUrl(String endPoint) {
    // For example, endPoint "event" gives ".../qga/event/".
    return "https://api.analytics.example/qga/" + endPoint + "/";
  }

  protected static long getOrCreateUserId(Context ctx) {
    long userId = getPrefs(ctx).getLong("QG_USER_ID", -1);
    // -1 is the "no id yet" marker; generated ids are never negative, so a stored id never looks
    // unset.
    if (userId == -1) {
      // The demo app gets ids limited to the int range
      if (ctx.getPackageName().equals("com.syleza.demo")) {
        userId = generateDemoUserId();
      } else {
        userId = generateUserId();
      }

      saveLong("QG_USER_ID", userId, ctx);
      log(LogLevel.INCLUDE_LOCAL_DEBUG, tag, "User id is Generated");

      // Runs only when the id is first created, not on later calls.
      startGcmService(ctx);
    } else {
      log(LogLevel.INCLUDE_LOCAL_DEBUG, tag, "User id already Exists");
    }

    logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, tag, "userId %s", userId);

    return userId;
  }

  private static long generateUserId() {
    // Yields 0 to Long.MAX_VALUE inclusive. The double product has about 53 bits of precision, so
    // not every long in the range can occur.
    return Math.round(Math.random() * Long.MAX_VALUE);
  }

  private static long generateDemoUserId() {
    // Yields 0 to 2147483647, so the id fits in an int.
    return Math.round(Math.random() * Integer.MAX_VALUE);
  }

  public static void startRegistration(Context ctx, String senderId) {
    new RegistrationTask(ctx, senderId).execute();
  }

  public static void logGcmIdToServer(String instanceId, String gcmId, Context ctx) {
    try {
      QG qg = QG.getInstance(ctx);

      qg.initialize();
      JSONObject object = new JSONObject()
          .put("iid", instanceId)
          .put("gcmId", gcmId);

      object.put("qgErrCount", qg.getErrorCount());

      qg.logDataPoint("profiles", object);

      log(LogLevel.GCM, "GCM", "logged gcmId to QG Server");
    } catch (JSONException e) {
      logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "error in sending gcm id to QG %s", e);
    }
  }

  public static void fetchGcmToken(Context ctx, String senderId){
    // getToken blocks on the network, so this must not run on the main thread. Any exception is
    // only logged.
    InstanceID instanceID = InstanceID.getInstance(ctx);
    try {
      String gcmId = instanceID.getToken(senderId, "GCM", null);
      logGcmIdToServer(instanceID.getId(), gcmId, ctx);
      logFormatted(LogLevel.GCM, Constants.GCM_TAG, "InstanceId %s", instanceID.getId());
      logFormatted(LogLevel.GCM, Constants.GCM_TAG, "GcmId %s", gcmId);
    } catch (Exception e) {
      logFormatted(LogLevel.DEVELOPER_ERRORS, "GCM", "Error in generating gcm id: %s", e);
    }
  }

  public static void sendToEndpoint(String url, JSONObject object, Context ctx) {
    String finalUrl = buildApiUrl(url);
    postJson(finalUrl, object, ctx);
  }

  protected static void sendGcmMessage(Context ctx, String token, String action, JSONObject object, String senderId) {
    new GcmSendTask(ctx, token, senderId, action, object).execute();
  }

  private static void postJson(String urlString, JSONObject object, Context ctx) {
    // Returns at once. The result is only logged inside the task.
    new HttpPostTask(ctx, urlString, object).execute();
  }

  static String sha1(String item) {
    // Uses the platform default charset to turn the string into bytes.
    return hash("SHA-1", item.getBytes());
  }

  private static String hash(String type, byte[] input) {
    MessageDigest mDigest;

    try {
      mDigest = MessageDigest.getInstance(type);
    } catch (NoSuchAlgorithmException e) {
      // Callers get null rather than an exception when the algorithm is missing.
      return null;
    }

    return digestToHex(mDigest, input);
  }

  private static String digestToHex(MessageDigest mDigest, byte[] input) {
    byte[] result = mDigest.digest(input);

    StringBuilder sb = new StringBuilder();
    for (byte b : result) {
      // Masks each nibble after the shift, so sign extension cannot leak in. Byte 0xFF gives "f"
      // then "f". SHA-1's 20 bytes give 40 characters, leading zeros kept.
      sb.append(Integer.toHexString((b >> 4) & 0xf));
      sb.append(Integer.toHexString((b >> 0) & 0xf));
    }

    return sb.toString();
  }

  protected static String hashWithSecret(String input) {
    String salt = "<HASH_SALT>";
    String value = input + salt;
    return sha1(value);
  }

  public static boolean hasPermission(Context context, String permission) {
    // Takes the short name, e.g. "INTERNET" becomes "android.permission.INTERNET".
    return (context.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED);
  }

  protected static SharedPreferences getPrefs(Context context) {
    // The package name is appended with no separator. Mode 0 is private to the app.
    return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), 0);
  }

  protected static String getSenderId(Context ctx) {
    SharedPreferences pref = SdkUtils.getPrefs(ctx);
    String senderId = pref.getString(Constants.SENDER_ID, "<GCM_SENDER_ID>");
    return senderId;
  }

  protected static boolean isProviderEnabled(String provider, LocationManager locationManager) {
    try {
      return locationManager.isProviderEnabled(provider);
    } catch (Exception ex) {
      return false;
    }
  }

  protected static void startGcmService(Context ctx) {
    Intent intent = new Intent(ctx, GcmNotificationIntentService.class);
    intent.setAction(Constants.GCM_ACTION);
    ctx.startService(intent);
  }

  protected static JSONObject getDeviceDetails(Context context) {
    JSONObject deviceFields = new JSONObject();
    try {
      deviceFields.put("sdkVersion", "1.1.7");

      JSONObject advInfo = DeviceInfo.getAdvertisingInfo(context);
      if(advInfo != null) {
        deviceFields.put("advInfo", advInfo);
      }

      String deviceId = DeviceInfo.getDeviceId(context);
      if(deviceId != null) {
        deviceFields.put("deviceId", deviceId);
      }

      JSONObject deviceInfo = DeviceInfo.getDeviceInfo();
      if(deviceInfo != null) {
        deviceFields.put("deviceInfo ", deviceInfo);
      }
    } catch (JSONException e) {
      logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception", "exception in fetching user details", e);
    }

    return deviceFields;
  }

  public static Bundle toBundle(JSONObject object) throws JSONException {
    Bundle result = new Bundle();

    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = object.get(key);
      // JSON nulls are skipped, so those keys are absent from the Bundle.
      if (value == null || value == JSONObject.NULL) {
        continue;
      }

      BundleWriter converter = converters.get(value.getClass());
      // Nested objects, arrays and any unmapped number type end the conversion with this
      // exception.
      if (converter == null) {
        throw new IllegalArgumentException("Unsupported type: " + value.getClass());
      }
      converter.write(result, key, value);
    }

    return result;
  }

  public static void saveString(String key, String value, Context ctx) {
    SharedPreferences prefs = getPrefs(ctx);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(key, value);
    // apply() writes to disk asynchronously. Reads through the same prefs see the value at once.
    edit.apply();
  }

  public static void saveLong(String key, long value, Context ctx) {
    SharedPreferences prefs = getPrefs(ctx);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putLong(key, value);
    edit.apply();
  }

  public static void saveBoolean(String key, Boolean value, Context ctx) {
    SharedPreferences prefs = getPrefs(ctx);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(key, value);
    edit.apply();
  }
}
