/*
 * Finds and installs Xbox add-on content for a game that is already installed. manage works on a
 * background thread: it reads the base package's manifest, asks the catalog which related products
 * the account can get, and publishes a Plan of offers into Compose state, which the UI reads
 * through plan and clears with dismiss. install finds the base game, records the content's parent
 * in parents for busy, checks the target folder, and queues an XboxInstaller download. complete
 * checks a downloaded folder against the base manifest and writes the marker file that manage
 * later reads as "installed".
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import com.taldevik.launcher.stores.xbox.XboxCatalog.objects
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

object XboxContent {
    /**
     * installed is true when the marker file written by complete exists in this offer's content
     * folder.
     */
    data class Offer(val item: CatalogItem, val installed: Boolean)

    /**
     * When loading fails, error holds the message and offers is empty.
     */
    data class Plan(val base: InstalledStoreGame, val offers: List<Offer>, val error: String? = null)

    /**
     * Backed by Compose state so readers of plan recompose; manage writes it through
     * StoresState.post, while dismiss and install set it directly.
     */
    private val planState = mutableStateOf<Plan?>(null)
    val plan: Plan? get() = planState.value
    /**
     * Maps a content product id to its base game's sidecar id; only install fills it and busy
     * reads it.
     */
    private val parents = ConcurrentHashMap<String, String>()
    fun dismiss() {
        planState.value = null
    }

    /**
     * Every exception on the "xbox-content" thread is turned into a Plan with an error message, so
     * a failed load still replaces the current plan.
     */
    fun manage(context: Context, base: InstalledStoreGame) {
        val app = context.applicationContext
        Thread({
            try {
                val manifest = XboxManifest.read(base.folder)
                // A Store ID must be exactly twelve uppercase letters or digits.
                check(manifest.storeId.matches(Regex("[A-Z0-9]{12}"))) {
                    "The package has no valid Store ID."
                }
                val account =
                    StoreAccounts.signedInAs(app, Store.XBOX) ?: error("Sign in to Xbox first.")
                // A market saved in the sidecar wins over Xodus.market().
                val market = base.sidecar.extra["market"] ?: Xodus.market()
                val library = Xodus.run(app, listOf("library", "--json", "--market", market))
                // states maps product ids to access strings; "owned" and "gamepass" become the
                // item's owned and subscription flags.
                val states = XboxCatalog.access(library, account, market)
                val products =
                    XboxCatalog.rawProducts(listOf(manifest.storeId) + manifest.related, market)
                // game is null unless exactly one returned product carries the base Store ID.
                val game = products.singleOrNull { it.optString("ProductId") == manifest.storeId }
                val basePackages = packages(game)
                    .map { it.optString("PackageFamilyName") }
                    .filter { it.startsWith("${manifest.name}_") }.toSet()
                // Only Durable products that the base manifest lists as related are considered.
                val offers = products.filter {
                    it.optString("ProductId") in manifest.related
                            && it.optString("ProductType") == "Durable"
                }.mapNotNull { raw ->
                    val id = raw.getString("ProductId")
                    // Products without an access entry are dropped.
                    val install = states[id] ?: return@mapNotNull null
                    // Only offer content with exactly one package built for this base game.
                    val content = packages(raw)
                        .filter {
                            it.optString("MainPackageFamilyNameForDlc") in basePackages
                        }
                        .distinctBy { it.optString("ContentId") }
                    // Packages are first collapsed by ContentId, so two packages sharing one
                    // ContentId still count as one, while two different ContentIds drop the
                    // product.
                    if (content.size != 1) return@mapNotNull null
                    val version = content.single()
                    val contentId = version.optString("ContentId")
                    // The ContentId must be 36 characters of hex digits and hyphens.
                    if (!contentId.matches(Regex("[0-9a-fA-F-]{36}"))) return@mapNotNull null
                    // The first localized entry supplies the title; a missing or blank
                    // ProductTitle falls back to the product id.
                    val offer = raw.optJSONArray("LocalizedProperties").objects().firstOrNull()
                    val item = CatalogItem(
                        Store.XBOX, id,
                        offer?.optString("ProductTitle")?.ifBlank { null } ?: id,
                        base.sidecar.cover,
                        owned = install == "owned", subscription = install == "gamepass",
                        sizeBytes = version.optLong("MaxDownloadSizeInBytes"),
                        extra = mapOf(
                            "baseId" to base.sidecar.id, "contentId" to contentId,
                            "market" to market, "family" to version.getString(
                                "PackageFamilyName"
                            )
                        )
                    )
                    // The path matches the marker that complete writes inside .xbox-content/<id>.
                    Offer(
                        item, File(
                            base.folder,
                            ".xbox-content/$id/.taldevik-content.json"
                        ).isFile
                    )
                }
                StoresState.post { planState.value = Plan(base, offers) }
            } catch (error: Exception) {
                StoresState.post {
                    planState.value = Plan(
                        base, emptyList(),
                        error.message ?: "Xbox content could not be loaded."
                    )
                }
            }
        }, "xbox-content").start()
    }

    /**
     * A SKU counts only when its Properties say IsTrial is false; a missing flag defaults to true
     * and excludes it. Of those SKUs, only MSIXVC packages that depend on the Windows.Desktop
     * platform are kept.
     */
    internal fun packages(game: JSONObject?) = game?.optJSONArray("DisplaySkuAvailabilities").objects().filter {
        it.optJSONObject("Sku")?.optJSONObject("Properties")?.optBoolean(
            "IsTrial", true
        ) == false
    }.flatMap {
        it.optJSONObject("Sku")?.optJSONObject("Properties")?.optJSONArray("Packages").objects()
    }.filter {
        it.optString("PackageFormat") == "MSIXVC" && it.optJSONArray("PlatformDependencies").objects().any { dependency -> dependency.optString("PlatformName") == "Windows.Desktop" }
    }

    /**
     * True while any active download was queued by install for this base sidecar id.
     */
    fun busy(base: String) =
        StoresState.latestDownloads.any { it.isActive && parents[it.id] == base }

    /**
     * Each failure posts a message to StoresState.problems and returns without queuing anything.
     */
    fun install(context: Context, item: CatalogItem) {
        planState.value = null
        val baseResult = runCatching { base(context, item) }.getOrElse {
            StoresState.post {
                StoresState.problems[Store.XBOX] = it.message ?: "The base game is not available."
            }
            return
        }
        // Content is not changed while the base game is running.
        if (XboxRuntime.isActive(baseResult.sidecar.id)) {
            StoresState.post {
                StoresState.problems[Store.XBOX] = "Close the Xbox game before changing its content."
            }
            return
        }
        parents[item.id] = baseResult.sidecar.id
        val destination = File(baseResult.folder, ".xbox-content/${item.id}")
        // Refuse to install through a symlink that leaves the game folder.
        require(
            destination.canonicalPath ==
                    "${baseResult.folder.canonicalPath}/.xbox-content/${item.id}"
        ) {
            // This message lambda runs only when the paths differ; it posts the problem and
            // returns from install, so require never throws here.
            StoresState.post {
                StoresState.problems[Store.XBOX] =
                    "The Xbox content folder contains a link outside this game."
            }
            return
        }
        // The library root is two levels above the game folder; it is used for the saved queue and
        // for the download's location label.
        val library = baseResult.folder.parentFile!!.parentFile!!
        SavedQueue.remember(context, item, library)
        DownloadQueue.enqueue(
            context, DownloadEntry(
                Store.XBOX, item.id, item.title, item.imageUrl,
                StoreInstallRoot.labelFor(context, library), bytesTotal = item.sizeBytes
            )
        ) {
            // The installer writes into destination, the checked .xbox-content/<id> folder.
            XboxInstaller(context.applicationContext, item, destination)
        }
    }

    /**
     * Picks the first game folder whose sidecar is an installed Xbox game with the item's baseId;
     * the sidecar is then read a second time to build the result.
     */
    fun base(context: Context, item: CatalogItem): InstalledStoreGame {
        require(item.id.matches(Regex("[A-Z0-9]{12}")))
        val baseId = item.extra["baseId"] ?: error("Missing Xbox base game")
        val folder = StoreInstallRoot.gameFolders(context).firstOrNull { folder ->
            val sidecar = StoreGameSidecar.read(folder)
            sidecar != null && sidecar.store == Store.XBOX && sidecar.id == baseId &&
                    sidecar.isInstalled()
        } ?: error("The Xbox base game is not installed.")
        return InstalledStoreGame(StoreGameSidecar.read(folder)!!, folder)
    }

    @Throws(IOException::class, JSONException::class, XmlPullParserException::class)
    fun complete(context: Context, item: CatalogItem, folder: File) {
        // Throws when the base game is no longer installed.
        val baseInstalled = base(context, item)
        val baseManifest = XboxManifest.read(baseInstalled.folder)
        val manifest = XboxManifest.read(folder)
        // The content must be listed as related by the base manifest, carry the item's Store ID,
        // name the base package as its dependency, share its publisher, and belong to the family
        // recorded at offer time.
        check(
            item.id in baseManifest.related && manifest.storeId == item.id &&
                    manifest.dependency == baseManifest.name &&
                    manifest.publisher == baseManifest.publisher &&
                    (item.extra["family"] ?: "").startsWith("${manifest.name}_")
        ) { "The downloaded content does not belong to this Xbox game." }
        // This is the same containment check as in install, but it throws IllegalArgumentException
        // when the paths differ.
        require(
            folder.canonicalPath ==
                    "${baseInstalled.folder.canonicalPath}/.xbox-content/${item.id}"
        )
        // manage treats the existence of this marker as the content being installed.
        val marker = File(folder, ".taldevik-content.json")
        val temp = File(folder, "${marker.name}.tmp")
        // Write to a temporary file first so the marker appears atomically.
        temp.writeText(
            JSONObject().put("productId", item.id)
                .put("parent", baseInstalled.sidecar.id)
                .put("contentId", item.extra["contentId"])
                .put("version", manifest.version).toString()
        )
        // If the rename fails, check throws IllegalStateException and no marker is created.
        check(temp.renameTo(marker))
    }
}
