/*
 * Reports whether Lossless.dll is present. It counts as ready only when it is a regular, non-empty
 * file under files/lsfg.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import java.io.File

/** Lossless Scaling's frame generation (LSFG): usable once the user has given TaldeVik its Lossless.dll. */
object Lossless {
    /** [dll] is where TaldeVik keeps Lossless.dll; [ready] once it is there. */
    class State(val dll: File, val ready: Boolean)

    fun state(context: Context): State {
        val dll = File(context.filesDir, "lsfg/Lossless.dll")
        return State(dll, dll.isFile && dll.length() > 0)
    }
}
