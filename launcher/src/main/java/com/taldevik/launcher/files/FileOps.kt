package com.taldevik.launcher.files

import com.taldevik.launcher.core.FileUtils
import java.io.File

/** File operations behind the storage and file-manager screens. */
object FileOps {

    /** Deletes [file] recursively without following symlinks; returns whether it is gone. */
    fun delete(file: File): Boolean = FileUtils.delete(file)
}
