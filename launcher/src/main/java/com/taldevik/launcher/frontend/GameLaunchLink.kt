package com.taldevik.launcher.frontend

/** The game ids handed to Steam in `steam://rungameid/<id>` links. */
object GameLaunchLink {

    /** A Steam game id: decimal digits only, a non-zero unsigned 64-bit number. */
    fun validId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 20 && id.all { it in '0'..'9' } && (id.toULongOrNull() ?: 0UL) != 0UL
}
