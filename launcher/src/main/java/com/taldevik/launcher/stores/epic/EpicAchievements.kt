/*
 * Loads a game's Epic achievements. request needs a namespace from the entry's extras and a valid
 * access token. It sends them, with the account id and locale, to EpicNative's "achievements" call
 * and maps each object in the reply's "list" array to an Achievement. A missing namespace, token,
 * reply or list each returns Failed.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import org.json.JSONObject

/**
 * Epic Games achievements for a launcher entry. Needs a signed-in Epic account;
 * the lookup itself goes through [EpicNative].
 */
object EpicAchievements : StoreAchievements(Store.EPIC.id, Store.EPIC.shortLabel) {

    override fun request(context: Context, game: Game): Result {
        val namespace = game.extra["namespace"] ?: ""
        // An entry with no namespace fails as NO_SERVICE before any credential is read.
        if (namespace.isEmpty()) return Result.Failed(Reason.NO_SERVICE)

        val session = EpicCredentialStore.getValidAccessToken(context)
            ?: return Result.Failed(Reason.SIGNED_OUT)
        // If no stored credential loads, an empty account id is still sent.
        val accountId = EpicCredentialStore.load(context)?.accountId ?: ""

        val defs = EpicNative.call(
            "achievements",
            JSONObject()
                .put("accessToken", session)
                .put("namespace", namespace)
                .put("accountId", accountId)
                .put("locale", locale()),
        ) ?: return Result.Failed(Reason.UNREACHABLE)
        val list = defs.optJSONArray("list")
            ?: return Result.Failed(Reason.UNREACHABLE)
        // Entries that are not JSON objects are skipped. An empty "icon" or "iconLocked" becomes
        // null, and a missing unlockedAt becomes 0.
        val out = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            Achievement(
                id = it.optString("id"),
                name = it.optString("name"),
                description = it.optString("description"),
                hidden = it.optBoolean("hidden", false),
                unlocked = it.optBoolean("unlocked", false),
                unlockedAt = it.optLong("unlockedAt", 0L),
                icon = it.optString("icon").ifEmpty { null },
                iconLocked = it.optString("iconLocked").ifEmpty { null },
            )
        }
        return Result.Found(out)
    }
}
