/*
 * Gives typed access to a few stored settings, each property or pair of methods reading and
 * writing one fixed key through Utility's preference helpers, with false, 0L or an empty string as
 * the default for a missing key.
 */
package app.prefs

import android.content.Context
import com.syleza.sdk.Utility

class PreferenceStore(private val context: Context) {
    fun clear() = Utility.clearPreferences(context)

    fun isFirstLaunchInAppMatched() = Utility.getPreference(context, "firstLaunchInAppMatched", false)
    /**
     * Nothing here sets the flag back to false.
     */
    fun setFirstLaunchInAppMatched() = Utility.setPreference("firstLaunchInAppMatched", true, context)

    var userIdCreateTime: Long
        get() = Utility.getPreference(context, "userIdCreateTime", 0L)
        set(value) = Utility.setPreference("userIdCreateTime", value, context)

    var subType: String
        get() = Utility.getPreference(context, "aiq_sdk_sub_type", "")
        set(value) = Utility.setPreference("aiq_sdk_sub_type", value, context)

    var subVersion: String
        get() = Utility.getPreference(context, "aiq_sdk_sub_version", "")
        set(value) = Utility.setPreference("aiq_sdk_sub_version", value, context)
}
