/*
 * Converts a message between an immutable value and a JSON object: toJson always writes id, type
 * and ts and adds each optional field only when it is non-null, while fromJson reads them back,
 * treating absent and JSON-null optional keys alike as null.
 */
package com.elrino.android

import org.json.JSONObject

data class WireMessage @JvmOverloads constructor(
    val type: String,
    val body: String? = null,
    val from: String? = null,
    val dev: String? = null,
    val id: String = java.util.UUID.randomUUID().toString().uppercase(),
    val ts: Long = System.currentTimeMillis(),
    val name: String? = null,
    val ref: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type)
        put("ts", ts)
        from?.let { put("from", it) }
        body?.let { put("body", it) }
        dev?.let { put("dev", it) }
        name?.let { put("name", it) }
        ref?.let { put("ref", it) }
    }

    companion object {
        /**
         * Absent or JSON-null keys become Kotlin null here instead of being passed to getString.
         */
        private fun JSONObject.optionalString(key: String): String? =
            if (!has(key) || isNull(key)) null else getString(key)

        /**
         * Missing type or id makes getString throw JSONException, while a missing ts falls back to
         * the current time.
         */
        fun fromJson(o: JSONObject) = WireMessage(
            type = o.getString("type"),
            body = o.optionalString("body"),
            from = o.optionalString("from"),
            dev = o.optionalString("dev"),
            id = o.getString("id"),
            ts = o.optLong("ts", System.currentTimeMillis()),
            name = o.optionalString("name"),
            ref = o.optionalString("ref"),
        )
    }
}
