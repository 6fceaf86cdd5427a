/*
 * Carries one playback event, mapping each Kotlin property to the lowercase JSON key named in its
 * field-level Gson SerializedName annotation, so Gson reads and writes the annotated keys rather
 * than the camel-case property names.
 */
package np.com.geniussystems.android.cdr.lib.http.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The first five parameters have no defaults and must be passed, possibly as null; the rest
 * default to null. Serializable works here because every property is a String or Int.
 */
data class PlayEvent (
    @field:SerializedName("ename")
    val eName: String?,
    @field:SerializedName("eval")
    val eval: Int?,
    @field:SerializedName("bitrate")
    val bitrate: String?,
    @field:SerializedName("subscriberid")
    val subscriberId: String?,
    @field:SerializedName("sessionid")
    val sessionId: String?,
    @field:SerializedName("videoid")
    val videoId: String? = null,
    @field:SerializedName("gender")
    val gender: String? = null,
    @field:SerializedName("city")
    val city: String? = null,
    @field:SerializedName("deviceos")
    val deviceOS: String? = null,
    @field:SerializedName("language")
    val language: String? = null,
    @field:SerializedName("rand")
    val rand: Int? = null,
    @field:SerializedName("age")
    val age: Int? = null,
    @field:SerializedName("devicemake")
    val deviceMake: String? = null
) : Serializable
