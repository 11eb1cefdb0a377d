/*
 * Adds JSONObject helpers that read under the source object's monitor; the copy helpers skip
 * absent keys, and getString gives the default for a stored number such as 5.
 */
package app.json

import org.json.JSONObject

/**
 * One non-object element makes getJSONObject throw and fails the whole call.
 */
fun JSONObject.optJSONObjects(name: String): List<JSONObject> = synchronized(this) {
    mutableListOf<JSONObject>().apply {
        optJSONArray(name)?.apply {
            for (i in 0 until length()) {
                add(getJSONObject(i))
            }
        }
    }
}

fun JSONObject.optClone(vararg names: String): JSONObject {
    val result = JSONObject()
    optCopy(result, *names)
    return result
}

fun JSONObject.optCopy(to: JSONObject, vararg names: String) {
    synchronized(this) {
        for (key in names) {
            opt(key)?.let {
                to.put(key, it)
            }
        }
    }
}

fun JSONObject.getString(name: String, default: String?): String? = synchronized(this) {
    val value = opt(name)
    if (value is String) value else default
}
