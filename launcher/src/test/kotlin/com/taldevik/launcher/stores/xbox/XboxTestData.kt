/*
 * Builds the Xbox fixtures that store tests read. signIn stores the account record a finished
 * sign-in leaves. product builds one catalog entry as a JSON object, with one localized entry
 * holding a poster image and one non-trial SKU whose packages follow contentIds. products wraps
 * any number of entries in the Products array a catalog answer carries and returns it as a string.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONArray
import org.json.JSONObject

/** Test data: what an earlier run left (the signed-in account) and catalog answers. */
object XboxTestData {
    /** The Xbox account record a sign-in leaves, with the gamertag read. */
    fun signIn(context: Context, gamertag: String) =
        StoreAccounts.write(context, Store.XBOX, JSONObject().put("gamertag", gamertag))

    /** One Microsoft Store product answer; [contentIds] are its PC (MSIXVC, Windows) packages. */
    fun product(id: String, title: String, contentIds: List<String> = emptyList()): JSONObject = JSONObject()
        .put("ProductId", id).put("ProductType", "Game")
        .put("LocalizedProperties", JSONArray().put(JSONObject()
            .put("ProductTitle", title).put("DeveloperName", "Dev").put("PublisherName", "Pub")
            .put("ProductDescription", "About $title")
            .put("Images", JSONArray().put(JSONObject().put("ImagePurpose", "Poster").put("Uri", "//store-images.s-microsoft.com/image/$id")))))
        .put("DisplaySkuAvailabilities", JSONArray().put(JSONObject().put("Sku", JSONObject().put("Properties", JSONObject()
            .put("IsTrial", false)
            .put("Packages", JSONArray(contentIds.map {
                // Each content id becomes one MSIXVC package whose family name is made from the
                // product id, so product("9X", ...) gives "Pkg.9X_x". An empty list leaves the SKU
                // with no packages.
                JSONObject().put("PackageFormat", "MSIXVC").put("ContentId", it).put("PackageFamilyName", "Pkg.${id}_x")
                    .put("MaxDownloadSizeInBytes", 4096)
                    .put("PlatformDependencies", JSONArray().put(JSONObject().put("PlatformName", "Windows.Desktop")))
            }))))))

    fun products(vararg products: JSONObject): String = JSONObject().put("Products", JSONArray(products.toList())).toString()
}
