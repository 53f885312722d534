/*
 * Brings up a throwaway 1×1 pbuffer GL ES 2 context on the default EGL display only to read
 * GL_VERSION, then tears everything down. The Adreno build in that string is rewritten into
 * Vulkan's driver_version form, so no Vulkan instance is ever created.
 */
package com.taldevik.launcher.gpu

import android.opengl.EGL14
import android.opengl.GLES20

/**
 * The system GPU driver's facts as Vulkan reports them. Adreno's Vulkan and GL drivers come from one
 * build: its GL version names the build as "V@<minor>.<patch>", and Vulkan's driver_version reads
 * "512.<minor>.<patch>".
 */
object VulkanInfo {
    /** "driver_version" when the driver named its build; empty when no GL context could be made. */
    fun query(): Map<String, Any?> {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        // If the display cannot be initialized, this returns before the try, so eglTerminate is
        // not called.
        if (!EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)) return emptyMap()
        try {
            val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
            val count = IntArray(1)
            val attributes = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return emptyMap()
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            try {
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return emptyMap()
                val build = Regex("V@0*(\\d+)\\.(\\d+)").find(GLES20.glGetString(GLES20.GL_VERSION).orEmpty())
                return mapOf("driver_version" to build?.let { "512.${it.groupValues[1]}.${it.groupValues[2]}" })
            } finally {
                // The context is released from the thread before it and its surface are destroyed.
                // eglTerminate runs last, in the outer finally.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
            }
        } finally {
            EGL14.eglTerminate(display)
        }
    }
}
