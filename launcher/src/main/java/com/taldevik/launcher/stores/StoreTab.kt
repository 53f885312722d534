package com.taldevik.launcher.stores

/** A store and whether its tab is shown. */
data class StoreTab(val store: Store, val shown: Boolean)
