package com.taldevik.launcher.stores

/** The game stores the launcher installs from; the declaration order is the default tab order. */
enum class Store(val id: String, val label: String, val shortLabel: String) {
    GOG("gog", "GOG", "GOG"),
    EPIC("epic", "Epic Games", "Epic"),
    ITCH("itch", "itch.io", "itch"),
    XBOX("xbox", "Xbox", "Xbox"),
    AMAZON("amazon", "Amazon Games", "Amazon"),
    BATTLENET("battlenet", "Battle.net", "Battle.net");

    companion object {
        /** The store with this [id], or null for null or an unknown id. */
        fun byId(id: String?): Store? = entries.firstOrNull { it.id == id }
    }
}
