package com.taldevik.launcher.stores

import android.net.Uri
import android.webkit.CookieManager

/**
 * Expires cookies held by the shared WebView [CookieManager], so a store
 * sign-out also clears what the store's own URLs still carry.
 */
internal object WebCookies {

    /**
     * The Set-Cookie headers that expire [header]'s cookies across [domain].
     *
     * A cookie is identified by (name, domain, path), and only the names are
     * in the raw Cookie header, so for each name and path a header is written
     * in every variation:
     * - host-only (no Domain)
     * - Domain=[domain]
     * - Domain=[host] when [host] ends with [domain]
     *
     * Every header ends in `; Secure`.
     */
    fun expired(
        header: String?,
        domain: String,
        paths: List<String>,
        host: String? = null,
    ): List<String> {
        // The host variant is only added when it ends with domain, so a host outside domain never
        // gets a Domain attribute of its own.
        val domains = listOfNotNull(
            domain,
            host?.takeIf { it.endsWith(domain) },
        )
        // A null header yields no names; blank segments and repeated names are dropped, so "a=1;
        // a=2;" gives one name.
        val names = (header ?: "").split(';')
            .map { it.substringBefore('=').trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Each name gets (1 + domains) headers per path; two paths and a matching host give 6
        // headers per name.
        return names.flatMap { name ->
            paths.flatMap { path ->
                listOf("$name=; Max-Age=0; Path=$path; Secure") +
                    domains.map { "$name=; Max-Age=0; Path=$path; Secure; Domain=$it" }
            }
        }
    }

    /**
     * Expires every cookie the [CookieManager] currently holds for [urls]
     * across [domain], writing each expiry to the URL the cookie was read
     * from. Once every write has been acknowledged the store is flushed and
     * [done] receives the number of expiry headers written (0 right away
     * when there was nothing to expire).
     */
    fun expire(
        urls: List<String>,
        domain: String,
        paths: List<String>,
        done: (Int) -> Unit,
    ) {
        val manager = CookieManager.getInstance()
        val writes = urls.flatMap { url ->
            expired(manager.getCookie(url), domain, paths, Uri.parse(url).host)
                .map { url to it }
        }
        // With nothing to write no callback would ever fire, so done must be called here or the
        // caller waits forever.
        if (writes.isEmpty()) {
            done(0)
            return
        }
        // Counting down on each acknowledgement means flush and done run exactly once, after the
        // last write lands.
        var pending = writes.size
        writes.forEach { (url, cookie) ->
            manager.setCookie(url, cookie) { _ ->
                pending--
                if (pending == 0) {
                    manager.flush()
                    done(writes.size)
                }
            }
        }
    }
}
