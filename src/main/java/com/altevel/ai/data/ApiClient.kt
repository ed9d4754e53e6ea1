/*
 * Reads a JSON string field, yielding null when the key is absent or JSON null, or the text is
 * blank or "null".
 */
package com.altevel.ai.data

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name) || !has(name)) null else optString(name).takeIf { it.isNotBlank() && it != "null" }
