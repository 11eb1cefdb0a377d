package com.syleza.sdk;

import org.json.JSONArray;

/**
 * Receives the result array of a recommendation request.
 */
public interface Completion {
    void onComplete(JSONArray result);
}
