package com.taldevik.launcher.stores

/** A lookup result: pending, none, or the found value. */
sealed interface Lookup<out T> {
    /**
     * Pending means not finished yet; None means finished with no result.
     */
    object Pending : Lookup<Nothing>
    object None : Lookup<Nothing>
    data class Found<T>(val value: T) : Lookup<T>
}
