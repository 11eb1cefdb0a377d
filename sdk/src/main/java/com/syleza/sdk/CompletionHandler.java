package com.syleza.sdk;

import org.json.JSONObject;

/**
 * Receives the whole answer of a recommendation request, or null when none was made.
 */
public interface CompletionHandler {
    void onComplete(JSONObject result);
}
