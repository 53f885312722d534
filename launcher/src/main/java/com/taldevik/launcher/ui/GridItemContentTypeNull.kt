package com.taldevik.launcher.ui

import kotlin.jvm.internal.Lambda

/** Default `contentType` of a lazy `items` call: every item's content type is null. */
object GridItemContentTypeNull : Lambda<Void?>(1), (Any?) -> Void? {
    /**
     * A null type lets all items share one reuse pool.
     */
    override fun invoke(item: Any?): Void? = null
}
