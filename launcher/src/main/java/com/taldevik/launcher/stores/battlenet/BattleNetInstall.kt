package com.taldevik.launcher.stores.battlenet

/** How long, in seconds, to wait for the end. */
private const val END_WAIT_S = 120L
