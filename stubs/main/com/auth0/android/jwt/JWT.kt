// Stand-in for com.auth0.android.jwt.JWT (not served here): decodes the token's payload, whose
// claims are read with Gson. The signature is not checked.
package com.auth0.android.jwt

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.Base64

class JWT(token: String) {
    private val payload: JsonObject

    init {
        val parts = token.split(".")
        // A malformed token throws IllegalArgumentException here, unlike the auth0 library, which
        // throws its DecodeException.
        require(parts.size == 3) { "The token has ${parts.size} parts, not 3" }
        val json = String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8)
        payload = Gson().fromJson(json, JsonObject::class.java)
    }

    fun getClaim(name: String): Claim = Claim(payload.get(name))

    class Claim(private val value: JsonElement?) {
        fun asString(): String? = if (value != null && value.isJsonPrimitive) value.asString else null

        fun <T> asList(type: Class<T>): List<T> {
            if (value == null || !value.isJsonArray) return emptyList()
            return Gson().fromJson(value, TypeToken.getParameterized(List::class.java, type).type)
        }
    }
}
