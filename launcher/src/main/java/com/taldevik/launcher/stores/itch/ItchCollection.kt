package com.taldevik.launcher.stores.itch

/** A user collection; [count] is the game count the API reports for it. */
class ItchCollection(val id: String, val title: String, val count: Int)
