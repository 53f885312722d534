/*
 * Sends GET requests through StoreNet with the account token, encoding each path segment and query
 * value. No response, text that is not JSON, or a missing key all end as null, never as an
 * exception to the caller. catalog is the bulk lookup that getCustomAttribute builds on.
 */
package com.taldevik.launcher.stores.epic

import android.net.Uri
import com.taldevik.launcher.stores.StoreNet
import java.util.Locale
import org.json.JSONObject

/** Epic's launcher and catalog web services, asked with the account's access token. */
object EpicApiClient {
    private const val LAUNCHER = "https://launcher-public-service-prod06.ol.epicgames.com/launcher/api/public/assets/v2/platform/Windows"
    private const val CATALOG = "https://catalog-public-service-prod06.ol.epicgames.com/catalog/api/shared/namespace"

    /**
     * The newest live Windows build of a game as the launcher service lists it (one element:
     * appName, buildVersion and the manifests with their CDN query parameters), as JSON text;
     * null when it cannot be had.
     */
    fun getManifestApiJson(token: String, namespace: String, catalogItemId: String, appName: String): String? {
        val text = StoreNet.get("$LAUNCHER/namespace/${Uri.encode(namespace)}/catalogItem/${Uri.encode(catalogItemId)}/app/${Uri.encode(appName)}/label/Live", token)
            ?: return null
        // Only the first element is kept; an empty array throws inside runCatching and gives null.
        return runCatching { JSONObject(text).getJSONArray("elements").getJSONObject(0).toString() }.getOrNull()
    }

    /** The value of the catalog item's custom attribute [key], or null when it has none. */
    fun getCustomAttribute(token: String, namespace: String, catalogItemId: String, key: String): String? =
        catalog(token, namespace, listOf(catalogItemId))?.optJSONObject(catalogItemId)
            ?.optJSONObject("customAttributes")?.optJSONObject(key)?.optString("value")

    /** The catalog records of [ids] in [namespace], keyed by id; null when the catalog did not answer. */
    internal fun catalog(token: String, namespace: String, ids: List<String>): JSONObject? {
        val locale = Locale.getDefault()
        // Each id becomes its own id parameter ending in &, so ids a and b give
        // "id=a&id=b&includeDLCDetails=…"; an empty locale country falls back to US.
        val query = ids.joinToString("") { "id=${Uri.encode(it)}&" } +
            "includeDLCDetails=true&includeMainGameDetails=true&country=${locale.country.ifEmpty { "US" }}&locale=${locale.toLanguageTag()}"
        return StoreNet.get("$CATALOG/${Uri.encode(namespace)}/bulk/items?$query", token)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
}
