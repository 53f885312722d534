package com.taldevik.launcher.stores.gog

/** A GOG game as an install names it: its product id and title. */
class GogGame(val gameId: String, val title: String)
