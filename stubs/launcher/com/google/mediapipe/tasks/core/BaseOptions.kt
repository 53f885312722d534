// Stand-in for MediaPipe Tasks (not served by any registry here): called members only.
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetBuffer: ByteBuffer?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var model: ByteBuffer? = null
        private var delegate = Delegate.CPU
        fun setModelAssetBuffer(buffer: ByteBuffer) = apply { model = buffer }
        fun setDelegate(value: Delegate) = apply { delegate = value }
        /**
         * A builder with no model builds here, while MediaPipe's build() throws unless exactly one
         * model source is set.
         */
        fun build() = BaseOptions(model, delegate)
    }

    companion object {
        fun builder() = Builder()
    }
}
