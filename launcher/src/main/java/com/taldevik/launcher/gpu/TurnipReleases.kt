/*
 * Removes one release entry by id from turnip_releases. commit writes synchronously before
 * returning.
 */
package com.taldevik.launcher.gpu

import android.content.Context

/** Driver releases the launcher fetched, by driver id, in the "turnip_releases" preferences. */
object TurnipReleases {
    /** Drops what is remembered of [id], so the release counts as not fetched. */
    fun forget(context: Context, id: String) {
        context.getSharedPreferences("turnip_releases", Context.MODE_PRIVATE).edit().remove(id).commit()
    }
}
