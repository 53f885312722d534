package com.taldevik.launcher.stores

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The account each store is signed in with: one JSON record per store in its own folder ([dir])
 * in the app's private files. What a record holds is the store's business; the name shown for it
 * is its "display_name", else "gamertag", else "username".
 */
object StoreAccounts {
    private const val FILE = "account.json"

    /** Stores whose record is there but could not be read the last time it was asked for. */
    private val unreadable: MutableSet<Store> = ConcurrentHashMap.newKeySet()

    /** The store's account folder, made when missing. */
    fun dir(context: Context, store: Store): File =
        File(context.applicationContext.filesDir, "stores/accounts/${store.id}").apply { mkdirs() }

    /** The store's account record; null when signed out or when it cannot be read ([isUnavailable] then says so). */
    fun read(context: Context, store: Store): JSONObject? {
        val file = File(dir(context, store), FILE)
        if (!file.isFile) {
            unreadable.remove(store)
            return null
        }
        return runCatching { JSONObject(file.readText()) }
            .onSuccess { unreadable.remove(store) }
            .onFailure { unreadable.add(store) }
            .getOrNull()
    }

    /** Replaces the store's record, through a temporary file so a crash never leaves half of it. */
    fun write(context: Context, store: Store, account: JSONObject) = synchronized(this) {
        val dir = dir(context, store)
        val part = File(dir, "$FILE.part")
        part.writeText(account.toString())
        if (!part.renameTo(File(dir, FILE))) {
            part.delete()
            throw IOException("could not save the ${store.label} account")
        }
        unreadable.remove(store)
    }

    fun clear(context: Context, store: Store) = synchronized(this) {
        File(dir(context, store), FILE).delete()
        unreadable.remove(store)
    }

    /** True when the store's record exists but the last read of it failed. */
    fun isUnavailable(store: Store): Boolean = store in unreadable

    /** The name of the account the store is signed in with, or null when it is signed out. */
    fun signedInAs(context: Context, store: Store): String? = read(context, store)?.let { account ->
        listOf("display_name", "gamertag", "username").map { account.optString(it) }.firstOrNull { it.isNotBlank() }
    }

    fun displayName(context: Context, store: Store): String? = signedInAs(context, store)

    /** An e-mail address with its name hidden but its first letter ("j•••@example.com"); other text as it is. */
    fun maskEmail(text: String): String {
        val at = text.indexOf('@')
        return if (at <= 0) text else text.first() + "•••" + text.substring(at)
    }
}
