package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The stores' own step popover, such as a download's cancel question: [ask] opens one, [dismiss] closes it. */
object StoresMotion {
    /** The stores' step that is open, or null; the front end draws it with [StepOut]. */
    var step by mutableStateOf<StepAsk?>(null)
        private set

    fun ask(step: StepAsk) {
        this.step = step
    }

    fun dismiss() {
        step = null
    }
}
