/*
 * Posts a JSON payload to a given URL on a background thread. doInBackground opens an
 * HttpURLConnection, writes the payload's string form as the request body and logs the response
 * code and message. A malformed URL or an I/O failure is logged and counted through the QG
 * instance's error counter, and the connection is disconnected whether or not the request
 * succeeded.
 */
package com.syleza.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

final class HttpPostTask extends AsyncTask<Void, Void, Void> {
  final Context context;
  final String url;
  final JSONObject payload;

  HttpPostTask(Context context, String url, JSONObject payload) {
    this.context = context;
    this.url = url;
    this.payload = payload;
  }

  @Override
  protected Void doInBackground(Void... args) {
    HttpURLConnection connection = null;
    QG qg = QG.getInstance(context);

    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Host", "api.analytics.example");
      // Connect and read each give up after 5000 ms by throwing IOException, so a stalled server
      // ends the task and bumps the error count.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);

      connection.connect();

      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
      writer.write(payload.toString());
      writer.close();

      SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, SdkUtils.tag, "Response of request ");
      // Reading the response code completes the exchange, so the body must already be written and
      // the writer closed at this point.
      SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, SdkUtils.tag, "responseCode %s", connection.getResponseCode());
      SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, SdkUtils.tag, "responseMessage %s", connection.getResponseMessage());
    } catch (MalformedURLException e) {
      SdkUtils.logFormatted(LogLevel.GCM, SdkUtils.tag, "MalformedURLException: %s", e);
      qg.incrErrorCount();
    } catch (IOException e) {
      SdkUtils.logFormatted(LogLevel.GCM, SdkUtils.tag, "IOException: %s", e);
      qg.incrErrorCount();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    return null;
  }
}
