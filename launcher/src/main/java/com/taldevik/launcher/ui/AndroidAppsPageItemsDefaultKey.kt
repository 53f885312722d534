package com.taldevik.launcher.ui

/** Item function that gives null for every item. */
class AndroidAppsPageItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    /**
     * One shared instance is enough because the function holds no state.
     */
    companion object {
        @JvmField
        val INSTANCE = AndroidAppsPageItemsDefaultKey()
    }
}
