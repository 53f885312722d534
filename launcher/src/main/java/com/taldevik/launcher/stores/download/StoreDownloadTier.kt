/*
 * Maps the stored speed setting to concrete transfer and worker counts for store downloads.
 * current reads the stored id on every call, so a change in the settings applies to the next
 * lookup without a restart.
 */
package com.taldevik.launcher.stores.download

import android.content.Context
import androidx.annotation.StringRes
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * The download speed setting: how many transfers a store download keeps open at once
 * ([networkWindow]) and how many workers unpack and write what arrives ([processWorkers]).
 */
enum class StoreDownloadTier(val id: String, @get:StringRes val label: Int, val networkWindow: Int, val processWorkers: Int) {
    LOW("low", R.string.stores_speed_low, 4, 1),
    NORMAL("normal", R.string.stores_speed_normal, 16, 2),
    HIGH("high", R.string.stores_speed_high, 48, 4);

    companion object {
        /**
         * The tiers in declaration order, low to high.
         */
        val ALL = entries

        /** The tier chosen in the settings; [NORMAL] when none or an unknown one is stored. */
        fun current(context: Context): StoreDownloadTier =
            ALL.firstOrNull { it.id == SessionPrefs.gameStoresSpeedTier(context) } ?: NORMAL
    }
}
