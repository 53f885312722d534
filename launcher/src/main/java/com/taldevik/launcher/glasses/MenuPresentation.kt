/*
 * Shows the launcher's menus on the glasses display. The main thread builds the view and takes
 * settings through configure. The GL thread creates an external texture and Surface, then posts
 * back to the main thread to attach and start the capture. Each captured frame raises a flag that
 * onDrawFrame consumes, latching the newest image. onDrawFrame then reads the head pose, builds
 * the projection, model and per-eye view matrices, and draws one textured quad. close and report
 * both shut down once, guarded by closed, stopping the capture before releasing GL resources.
 */
package com.taldevik.launcher.glasses

import android.app.Activity
import android.app.Presentation
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The launcher's menus on the glasses: a Presentation on the glasses display that draws the
 * owner's windows (copied by [GlassesMenuCapture] into a SurfaceTexture) as a flat screen in
 * front of the wearer, turned against the head pose from [pose] so it stays put in the room.
 * In side-by-side mode the screen is drawn once per eye.
 *
 * A display that goes away reports [GlassesMenuDisplayStopped] through [dismissed]; a failed
 * capture reports its error the same way.
 */
internal class MenuPresentation(
    private val owner: Activity,
    display: Display,
    private val pose: GlassesMenuPose,
    private val dismissed: (Throwable) -> Unit,
) : Presentation(owner, display), GlassesMenuController.Output {
    private val main = Handler(Looper.getMainLooper())
    private val renderer = Renderer()
    private val view = GLSurfaceView(context)
    /**
     * Captured size drives the aspect, so the screen's height follows the menu window's shape.
     */
    private val capture = GlassesMenuCapture(
        owner,
        onSize = { width, height -> renderer.aspect = width.toFloat() / height },
        onFailure = { report(it) },
    )
    /**
     * Set by whichever of close and report runs first; the other then returns at once.
     */
    private var closed = false

    init {
        view.setEGLContextClientVersion(2)
        view.setRenderer(renderer)
        // Continuous rendering redraws on head motion even when no new menu frame arrives.
        view.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        setContentView(view)
        // The back key cannot dismiss it, so only the platform or close removes it.
        setCancelable(false)
        // Dismissal by the platform (the display went away) is reported; our own close is not.
        setOnDismissListener { report(GlassesMenuDisplayStopped()) }
    }

    override fun configure(state: GlassesState, settings: GlassesSettings) {
        renderer.sbs = state.sbs
        renderer.verticalFovDeg = state.verticalFovDeg
        // Settings are in decimetres. For example, 25 becomes 2.5 m.
        renderer.widthM = settings.screenWidthDm / 10f
        renderer.distanceM = settings.screenDistanceDm / 10f
    }

    override fun close() {
        if (closed) return
        // closed is set before dismiss. The dismiss listener's report therefore returns without
        // calling dismissed for this deliberate close.
        closed = true
        capture.stop()
        view.onPause()
        dismiss()
        // Queued to the GL thread, where the texture was created.
        renderer.release()
    }

    private fun report(error: Throwable) {
        // A report after close, or a second report, is ignored. It does not call dismiss itself.
        if (closed) return
        closed = true
        capture.stop()
        renderer.release()
        dismissed(error)
    }

    /** Draws on the GL thread; the fields set from the main thread are read once per frame. */
    private inner class Renderer : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Written on the main thread and read on the GL thread, so volatile makes each frame see
         * the latest values.
         */
        @Volatile var aspect = 16f / 9f
        @Volatile var sbs = false
        @Volatile var verticalFovDeg = 23.5f
        @Volatile var widthM = 2f
        @Volatile var distanceM = 3f

        /**
         * Touched only on the GL thread, apart from being handed to the capture once.
         */
        private var texture: SurfaceTexture? = null
        private var surface: Surface? = null
        private var textureId = 0
        private var program = 0
        /**
         * Set from the SurfaceTexture's callback, which may run on another thread, and cleared on
         * the GL thread.
         */
        @Volatile private var frameAvailable = false
        /**
         * Kept across frames, so frames with no new image reuse the last texture mapping.
         */
        private val transform = FloatArray(16)
        private val projection = FloatArray(16)
        private val viewMatrix = FloatArray(16)
        private val model = FloatArray(16)
        private val temp = FloatArray(16)
        private val mvp = FloatArray(16)
        /**
         * glVertexAttribPointer needs a direct buffer in native byte order.
         */
        private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD); position(0) }
        /**
         * Stays at 1 until onSurfaceChanged, so the first frames never use a zero height in the
         * aspect ratio.
         */
        private var width = 1
        private var height = 1

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            textureId = ids[0]
            // A SurfaceTexture writes into an external OES texture, not a plain 2D one.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            program = link(VERTEX, FRAGMENT)
            val created = SurfaceTexture(textureId).also { it.setOnFrameAvailableListener(this) }
            val target = Surface(created)
            texture = created
            surface = target
            // The capture runs on the main thread.
            main.post {
                // close can run before this post does. Checking closed keeps a late surface from
                // starting a stopped capture.
                if (!closed) {
                    capture.attach(created, target)
                    capture.start()
                }
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
            frameAvailable = true
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // Until the surface exists, or after release, only the black clear is shown.
            val texture = texture ?: return
            if (frameAvailable) {
                // Clearing the flag before updateTexImage means a frame arriving meanwhile sets it
                // again and is picked up next time.
                frameAvailable = false
                // Latches the newest image, skipping any in between.
                texture.updateTexImage()
                texture.getTransformMatrix(transform)
            }
            val frame = pose.snapshot()
            val eyes = if (sbs) 2 else 1
            // Side-by-side halves the width per eye. For example, 1920 px gives two 960 px
            // viewports.
            val eyeWidth = width / eyes
            Matrix.perspectiveM(projection, 0, verticalFovDeg, eyeWidth.toFloat() / height, 0.05f, 100f)
            // The screen: widthM wide, at distanceM straight ahead of where the wearer recentred.
            val screenHeight = widthM / aspect.coerceAtLeast(0.1f)
            Matrix.setIdentityM(model, 0)
            Matrix.translateM(model, 0, 0f, 0f, -distanceM)
            // The model matrix is translate times scale, so the unit quad is scaled to
            // half-extents in its own space and then pushed out to the distance.
            Matrix.scaleM(model, 0, widthM / 2f, screenHeight / 2f, 1f)
            for (eye in 0 until eyes) {
                GLES20.glViewport(eye * eyeWidth, 0, eyeWidth, height)
                // The left eye sits 0.032 m left of centre and the right eye 0.032 m right.
                val eyeOffset = if (eyes == 2) (if (eye == 0) -IPD_M else IPD_M) / 2f else 0f
                eyeView(frame, eyeOffset)
                Matrix.multiplyMM(temp, 0, viewMatrix, 0, model, 0)
                Matrix.multiplyMM(mvp, 0, projection, 0, temp, 0)
                draw()
            }
        }

        /** World to eye: the transpose of the head rotation, less the head (and eye) position. */
        private fun eyeView(frame: GlassesMenuPose.Frame, eyeOffset: Float) {
            val r = frame.rotation
            Matrix.setIdentityM(viewMatrix, 0)
            // A row-major rotation laid into GL's column-major storage is its transpose.
            for (col in 0 until 3) for (row in 0 until 3) viewMatrix[col * 4 + row] = r[col * 3 + row]
            val p = frame.position
            for (row in 0 until 3) {
                // The view translation is −Rᵀ·p, taken from the rotation block just filled, which
                // moves the head position into eye space.
                viewMatrix[12 + row] = -(viewMatrix[row] * p[0] + viewMatrix[4 + row] * p[1] + viewMatrix[8 + row] * p[2])
            }
            // Subtracting the eye's x offset shifts the scene the other way, as if the eye moved
            // by that offset.
            viewMatrix[12] -= eyeOffset
        }

        private fun draw() {
            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "position")
            val coord = GLES20.glGetAttribLocation(program, "coord")
            quad.position(0)
            // The stride is 16 bytes, four floats per vertex. The position starts at float 0 and
            // the coordinate at float 2, set by the buffer position.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(position)
            quad.position(2)
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(coord)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1, false, mvp, 0)
            // The SurfaceTexture matrix maps the quad's coordinates into the captured image,
            // including any flip or crop.
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texture"), 1, false, transform, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            // The external sampler reads texture unit 0, which was just bound.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frame"), 0)
            // Four vertices in a triangle strip make the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        fun release() {
            // Runs on the GL thread. Nulling texture makes later frames return early after the
            // clear.
            view.queueEvent {
                texture?.release()
                surface?.release()
                texture = null
                surface = null
            }
        }

        /**
         * Compiles both shaders and links them into one program.
         */
        private fun link(vertex: String, fragment: String): Int {
            fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
                GLES20.glShaderSource(it, source)
                GLES20.glCompileShader(it)
            }
            return GLES20.glCreateProgram().also {
                GLES20.glAttachShader(it, shader(GLES20.GL_VERTEX_SHADER, vertex))
                GLES20.glAttachShader(it, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
                GLES20.glLinkProgram(it)
            }
        }
    }

    private companion object {
        /** Eye separation used for the side-by-side pair. */
        const val IPD_M = 0.064f

        /** x, y, u, v for a unit quad; v runs down the captured image. */
        val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )

        /**
         * Positions go through mvp, and texture coordinates go through the SurfaceTexture matrix.
         */
        const val VERTEX = """
            uniform mat4 mvp;
            uniform mat4 texture;
            attribute vec4 position;
            attribute vec4 coord;
            varying vec2 uv;
            void main() {
                gl_Position = mvp * position;
                uv = (texture * coord).xy;
            }
        """

        /**
         * Sampling an external OES texture needs this extension and the samplerExternalOES type.
         */
        const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES frame;
            varying vec2 uv;
            void main() { gl_FragColor = texture2D(frame, uv); }
        """
    }
}
