/*
 * Exposes a fixed set of native methods to JavaScript in a WebView, under a global name that
 * attach registers. Page calls pass JSON text, which is parsed and forwarded to the object
 * returned by QG.getInstance(context). Calls that carry an id answer later by building a script
 * that calls resolveX or rejectX on the same global object, and running it through evaluate. Parse
 * errors are only logged for the event and custom-key calls, but become reject calls for the
 * id-based calls.
 */
package com.syleza.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.json.JsonExtensionsKt;

import org.json.JSONException;
import org.json.JSONObject;

class JavascriptBridge {
  private static final String TAG = "b";
  /**
   * Every callback script is sent to this name, so it must match the name the bridge was
   * registered under.
   */
  private final String jsObjectName;
  private final Context context;
  private final WebView webView;

  JavascriptBridge(Context context,
      WebView webView,
      String jsObjectName) {
    this.context = context;
    this.webView = webView;
    this.jsObjectName = jsObjectName;
  }

  public static void attach(Context context,
      WebView webView,
      String jsObjectName) {
    // Using the same name here and in the constructor keeps the callback scripts aimed at the
    // object the page actually calls.
    webView.addJavascriptInterface(new JavascriptBridge(context, webView, jsObjectName), jsObjectName);
  }

  // Runs the script on the WebView's thread; older platforms fall back to a javascript: URL.
  private void evaluate(final String script) {
    // Methods marked @JavascriptInterface run on a background thread, while WebView calls must run
    // on its UI thread, so the script is posted there.
    webView.post(new Runnable() {
      @Override
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override public void onReceiveValue(String s) {
              // Scripts that produce no value report the text "null", which is skipped so only
              // real results are logged.
              if (s != null && !"null".equals(s)) {
                SdkUtils.log(LogLevel.DEBUG, TAG,
                    String.format("Javascript evaluation result: %s", s));
              }
            }
          });
        } else {
          webView.loadUrl("javascript:" + script);
        }
      }
    });
  }

  // Escapes a value so it stays literal text inside a JavaScript template literal.
  private static String escapeTemplate(String value) {
    // A null value becomes the literal text null inside the backticks, so the page receives the
    // string "null".
    if (value == null) {
      return "null";
    }
    // Backslashes are escaped first so the backslashes added for backticks and dollar signs are
    // not doubled; a`b becomes a\`b.
    return value.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
  }

  @JavascriptInterface public String getPlatform() {
    return "android";
  }

  @JavascriptInterface public String getVersion() {
    return SdkUtils.sdkVersion();
  }

  @JavascriptInterface public void logEvent(String info) {
    try {
      JSONObject json = new JSONObject(info);
      // A missing eventName throws, so the whole event is dropped and only logged.
      String eventName = json.getString("eventName");
      JSONObject parameters = json.optJSONObject("parameters");
      QG sdk = QG.getInstance(context);
      if (json.has("vts")) {
        // A vts value that is not numeric makes getDouble throw, which also drops the event.
        sdk.logEvent(eventName, parameters, json.getDouble("vts"));
      } else {
        sdk.logEvent(eventName, parameters, null);
      }
    } catch (JSONException e) {
      SdkUtils.logException(e, TAG, "Log event exception");
    }
  }

  @JavascriptInterface public void setCustomKey(String info) {
    try {
      JSONObject json = new JSONObject(info);
      String key = json.getString("key");
      // The value keeps its JSON type, such as a string, number, boolean, nested object or array,
      // or JSONObject.NULL.
      Object value = json.get("value");
      QG.getInstance(context).setCustomUserParameter(key, value);
    } catch (JSONException e) {
      SdkUtils.logException(e, TAG, "Set custom key exception");
    }
  }

  @JavascriptInterface public void nativeEcho(String id, String message) {
    try {
      // The parse only checks that the text is valid JSON; the original message text is echoed
      // back unchanged.
      new JSONObject(message);
      evaluate(jsObjectName + ".resolveEcho(`" + escapeTemplate(id) + "`, `" + escapeTemplate(message) + "`);");
    } catch (JSONException e) {
      evaluate(jsObjectName + ".rejectEcho(`" + escapeTemplate(id) + "`, `" + escapeTemplate(e.getMessage()) + "`);");
    }
  }

  @JavascriptInterface
  public void nativeGetRecommendationByScenario(final String id, final String info) {
    try {
      JSONObject scenarioRequest = new JSONObject(info);
      final String scenarioId = scenarioRequest.getString("scenarioId");
      final String itemId = JsonExtensionsKt.getString(scenarioRequest, "productId", null);
      final JSONObject filter = scenarioRequest.optJSONObject("filter");
      // A num of 0 or less is left out of params, as are an absent filter and an empty user_id.
      final int num = scenarioRequest.optInt("num", 0);
      final String userId = JsonExtensionsKt.getString(scenarioRequest, "user_id", null);

      final JSONObject params = new JSONObject();
      if (null != filter) {
        params.put("filter", filter);
      }
      if (num > 0) {
        params.put("num", num);
      }
      if (SdkUtils.isNotEmpty(userId)) {
        params.put("user_id", userId);
      }

      QG.getInstance(context)
          .getRecommendationWithScenarioId(scenarioId, itemId, params,
              new CompletionHandler() {
                @Override public void onComplete(JSONObject jsonObject) {
                  // A null result gets a fixed error text, because there is no exception message
                  // to pass on.
                  if (null == jsonObject) {
                    evaluate(jsObjectName + ".rejectGetRecommendationByScenario(`" + escapeTemplate(id) + "`, "
                        + "`Error getting recommendations`"
                        + ");");
                  } else {
                    evaluate(jsObjectName + ".resolveGetRecommendationByScenario(`" + escapeTemplate(id) + "`, `"
                        + escapeTemplate(jsonObject.toString()) + "`" + ");");
                  }
                }
              });
    } catch (JSONException e) {
      // A missing scenarioId or malformed text rejects at once, and no request is made.
      evaluate(jsObjectName + ".rejectGetRecommendationByScenario(`" + escapeTemplate(id) + "`, `"
          + escapeTemplate(e.getMessage())
          + "`" + ");");
    }
  }
}
