package com.taldevik.launcher.storage

import java.io.File

/** An appId-keyed prefix/shader dir left behind, with its size and whether it is safe to remove. */
class Leftover(val appId: Int, val prefix: File?, val shaders: File?, val bytes: Long, val safe: Boolean)
