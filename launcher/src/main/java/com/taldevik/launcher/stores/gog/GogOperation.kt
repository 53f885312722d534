/*
 * Named kinds of GOG operation: update, repair, patch and refresh.
 */
package com.taldevik.launcher.stores.gog

enum class GogOperation {
    UPDATE,
    REPAIR,
    PATCH,
    REFRESH,
}
