package com.taldevik.launcher.storage

/** Storage usage categories. */
enum class Bucket { GAMES, GAME_DATA, TOOLS, COMPONENTS, STORES, DESKTOP, SYSTEM, TALDEVIK }
