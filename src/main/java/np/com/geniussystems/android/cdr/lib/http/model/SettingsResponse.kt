/*
 * Holds settings that Gson reads from JSON keys such as push_interval and interim_update.
 */
package np.com.geniussystems.android.cdr.lib.http.model

import com.google.gson.annotations.SerializedName

/**
 * Every value, even numeric-looking ones, is a nullable String that callers must convert.
 */
data class SettingsResponse(
    @field:SerializedName("push_interval")
    val pushInterval: String? = null,
    @field:SerializedName("realtime")
    val realtime: String? = null,
    @field:SerializedName("interim_update")
    val interimUpdate: String? = null,
    @field:SerializedName("pulse")
    val pulse: String? = null
)
