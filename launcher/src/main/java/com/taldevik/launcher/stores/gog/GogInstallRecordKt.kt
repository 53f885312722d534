/*
 * Adds JSONArray helpers that copy the elements, by index, into a list of objects or of strings.
 */
@file:JvmName("GogInstallRecordKt")

package com.taldevik.launcher.stores.gog

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> =
    List(length()) { getJSONObject(it) }

fun JSONArray.strings(): List<String> =
    List(length()) { optString(it) }
