/*
 * Reads a creative's content and styling from JSON once, at construction, into properties with
 * fixed defaults for missing keys; only channelId can be reassigned afterwards. Because the data
 * class is built on the JSONObject alone, equals and hashCode compare that object by identity, so
 * two creatives parsed from identical JSON text are not equal.
 */
package com.syleza.sdk

import org.json.JSONArray
import org.json.JSONObject

data class StandardCreative(val jsonObject: JSONObject) {
    private val bgColor2: String = jsonObject.optString("bgColor2", "")
    private val bgGif: String = jsonObject.optString("bgGif", "")
    private val pileUp = jsonObject.optBoolean("pileUp", false)

    /**
     * Missing title and message fall back to placeholder text rather than empty strings, so a
     * payload without them gets "Empty title" and "Empty message".
     */
    val title: String = jsonObject.optString("title", "Empty title")
    val message: String = jsonObject.optString("message", "Empty message")
    val subText: String = jsonObject.optString("subText", "")
    val isHeadsUp = jsonObject.optBoolean("headsUp", false)
    val bgColor: String = jsonObject.optString("bgColor", "")
    val textColor: String = jsonObject.optString("textColor", "")
    val imageUrl: String = jsonObject.optString("imageUrl", "")
    val isQ10Flag = jsonObject.optBoolean("q10CF", false)
    val isResizeImage = jsonObject.optBoolean("resize_image", true)
    val isShowTextOnly = jsonObject.optBoolean("showTextOnly", false)
    /**
     * -1 is returned when the key is absent or not numeric.
     */
    val notificationId = jsonObject.optLong("notificationId", -1)
    val deepLink: String = jsonObject.optString("deepLink", "")
    val actions: JSONArray? = jsonObject.optJSONArray("actions")
    val isPoll = jsonObject.optBoolean("poll", false)
    val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")
    val isCompatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)
    val accentColor: String = jsonObject.optString("accentColor", "")
    var channelId: String = jsonObject.optString("channelId", "")
    val soundUrl: String = jsonObject.optString("soundUrl", "")

    val qgPayload: JSONObject? = jsonObject.optJSONObject("qgPayload")

    init {
        Utility.log(LogLevel.DEBUG, "BasicNotificationData", "jsonObject: $jsonObject")
    }
}
