/*
 * Runs the spatial-tracking setup screen for connected glasses: a live diagnostic preview,
 * calibration controls, hand-tracking options and a printable calibration board. The activity
 * polls SpatialTracking every 200 ms into Compose state and passes those values, plus a bundle of
 * callbacks, to SpatialSetupScreen. Diagnostics are switched on in onResume and off in onPause,
 * and the activity finishes whenever Glasses.state reports the spatial device as disconnected.
 * printBoard renders the board through OpenCV into a bitmap and places it on one A4 PDF page
 * through the print framework. HandCalibrationStatus turns the tracker's calibration source and
 * verified flag into a settings row.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.SpatialTrackingStatus
import com.taldevik.launcher.glasses.StereoCalibrator
import com.taldevik.launcher.handtracking.TrackingPack
import com.taldevik.launcher.session.SessionPrefs
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size

class SpatialTrackingActivity : ComponentActivity() {
    /**
     * Lets AppLanguage.applyTo act on this activity right after the base context is attached,
     * before onCreate reads any string resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        AppLanguage.applyTo(this, newBase)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checks the connection once before any UI is built. Finishing and then returning keeps
        // setContent from running at all.
        if (!Glasses.state.value.spatialConnected) {
            finish()
            return
        }
        requestedOrientation = SessionPrefs.orientation(this)
        setContent {
            TaldeVikTheme(scale = AppUiPrefs.scale(this)) {
                val glasses by Glasses.state.collectAsState()
                // Handles a disconnect while the screen is showing. Diagnostics are turned off
                // before finishing, and the early return skips the rest of the composition, so the
                // polling loop below never starts.
                if (!glasses.spatialConnected) {
                    LaunchedEffect(Unit) {
                        SpatialTracking.diagnostics(false)
                        finish()
                    }
                    return@TaldeVikTheme
                }
                // Each holder is seeded from the tracker's current values, so the first frame
                // shows real toggle states before the first poll.
                val frame = remember { mutableStateOf<Bitmap?>(null) }
                val message = remember { mutableStateOf("") }
                val calibration = remember {
                    mutableStateOf(SpatialCalibrationProgress())
                }
                val gpu = remember { mutableStateOf(SpatialTracking.gpuEnabled()) }
                val handModel = remember { mutableStateOf(SpatialTracking.handLiteEnabled()) }
                val handHalfRate = remember {
                    mutableStateOf(SpatialTracking.handHalfRateEnabled())
                }
                val handAdaptive = remember {
                    mutableStateOf(SpatialTracking.handAdaptiveInputEnabled())
                }
                val status by SpatialTracking.status.collectAsState()
                // Poll the tracker for the preview frame and current settings.
                LaunchedEffect(Unit) {
                    // The loop has no exit of its own. It stops when the composition leaves and
                    // the effect is cancelled at delay, which gives about five refreshes per
                    // second.
                    while (true) {
                        SpatialTracking.refreshStatus()
                        frame.value = SpatialTracking.diagnosticFrame()
                        message.value = SpatialTracking.diagnosticMessage()
                        calibration.value = SpatialTracking.calibrationProgress()
                        gpu.value = SpatialTracking.gpuEnabled()
                        handModel.value = SpatialTracking.handLiteEnabled()
                        handHalfRate.value = SpatialTracking.handHalfRateEnabled()
                        handAdaptive.value = SpatialTracking.handAdaptiveInputEnabled()
                        delay(200)
                    }
                }
                // Callbacks are mostly method references straight into SpatialTracking. restart
                // goes through Glasses, print goes to printBoard and done closes this activity.
                SpatialSetupScreen(
                    status = status,
                    progress = calibration.value,
                    bitmap = frame.value,
                    message = message.value,
                    actions = SpatialSetupActions(
                        recenter = { SpatialTracking.recenter(false) },
                        restart = Glasses::restartSpatialTracking,
                        print = ::printBoard,
                        start = SpatialTracking::calibrationStart,
                        capture = SpatialTracking::calibrationCapture,
                        solve = SpatialTracking::calibrationSolve,
                        validate = SpatialTracking::calibrationValidate,
                        gpu = SpatialTracking::setGpu,
                        lite = SpatialTracking::setHandModel,
                        halfRate = SpatialTracking::setHandHalfRate,
                        adaptive = SpatialTracking::setHandAdaptiveInput,
                        saveFrame = SpatialTracking::captureDiagnostic,
                        done = { finish() }
                    ),
                    gpuEnabled = gpu.value,
                    handLiteEnabled = handModel.value,
                    handHalfRateEnabled = handHalfRate.value,
                    handAdaptiveInputEnabled = handAdaptive.value
                )
            }
        }
    }

    /**
     * Pairs with onPause, so the diagnostic feed runs only while the activity is in the
     * foreground. Coming back after a disconnect closes the screen instead.
     */
    override fun onResume() {
        super.onResume()
        if (Glasses.state.value.spatialConnected) {
            SpatialTracking.diagnostics(true)
        } else {
            finish()
        }
    }
    override fun onPause() {
        SpatialTracking.diagnostics(false)
        super.onPause()
    }

    /**
     * Returns silently if the native pack fails to load. The 1500 x 2100 px image has the 5:7
     * shape of the 150 x 210 mm area it is drawn into later, which works out to 10 px per
     * millimetre.
     */
    private fun printBoard() {
        if (!TrackingPack.loadNative(this)) return
        val calibrator = StereoCalibrator(this)
        val image = Mat()
        calibrator.board.generateImage(Size(1500.0, 2100.0), image, 0, 1)
        val bitmap = Bitmap.createBitmap(1500, 2100, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(image, bitmap)
        // The Mat and calibrator are freed before the job starts. Only the bitmap outlives this
        // method: the adapter captures it and recycles it in onFinish.
        image.release()
        calibrator.close()
        val printer = getSystemService(PRINT_SERVICE) as PrintManager
        printer.print(getString(R.string.spatial_print_job), object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes,
                cancellation: CancellationSignal,
                callback: LayoutResultCallback, metadata: Bundle?
            ) {
                // Always reports a single page and marks the content as changed, whatever
                // attributes the print system passes.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("taldevik-charuco.pdf")
                        .setPageCount(1).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build(), true
                )
            }

            override fun onWrite(
                pages: Array<out PageRange>, destination: ParcelFileDescriptor,
                cancellation: CancellationSignal, callback: WriteResultCallback
            ) {
                // Stops before any PDF work if the job was already cancelled.
                if (cancellation.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                try {
                    val pdf = PdfDocument()
                    try {
                        // 595 x 842 points is A4, 210 x 297 mm at 72 points per inch.
                        val page = pdf.startPage(
                            PdfDocument.PageInfo.Builder(595, 842, 1).create()
                        )
                        // 72 / 25.4 gives about 2.835 points per millimetre. The board starts 30
                        // mm from the left and 35 mm from the top and is 150 x 210 mm, so it ends
                        // at 180 mm across and 245 mm down. Its left corner is at about (85.0,
                        // 99.2) points and it measures about 425.2 x 595.3 points.
                        val pointsPerMillimeter = 72f / 25.4f
                        val boardX = 30f * pointsPerMillimeter
                        val boardY = 35f * pointsPerMillimeter
                        val boardWidth = 150f * pointsPerMillimeter
                        val boardHeight = 210f * pointsPerMillimeter
                        page.canvas.drawBitmap(
                            bitmap, android.graphics.Rect(0, 0, 1500, 2100),
                            android.graphics.RectF(
                                boardX, boardY,
                                boardX + boardWidth, boardY + boardHeight
                            ), null
                        )
                        // The title uses 11-point text, then the size drops to 9 for every later
                        // line. The centre alignment set here is overridden inside printText.
                        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.BLACK
                            textSize = 11f
                            textAlign = Paint.Align.CENTER
                        }
                        // The title sits at 12 mm and the scale note at 21 mm, both above the
                        // board's top edge at 35 mm.
                        printText(
                            page.canvas, getString(R.string.spatial_print_title),
                            12f * pointsPerMillimeter, ink
                        )
                        ink.textSize = 9f
                        printText(
                            page.canvas, getString(R.string.spatial_print_scale),
                            21f * pointsPerMillimeter, ink
                        )
                        // This note sits at 254 mm, below the board's bottom edge at 245 mm.
                        printText(
                            page.canvas, getString(R.string.spatial_print_stationary),
                            254f * pointsPerMillimeter, ink
                        )
                        // Draws a 100 mm reference line at 270 mm, from 55 mm to 155 mm, centred
                        // on the 210 mm page width. Each end gets a 4 mm tick running from 268 to
                        // 272 mm, and the check text follows at 276 mm.
                        val lineX = 55f * pointsPerMillimeter
                        val lineY = 270f * pointsPerMillimeter
                        page.canvas.drawLine(
                            lineX, lineY, 155f * pointsPerMillimeter,
                            lineY, ink
                        )
                        page.canvas.drawLine(
                            lineX, 268f * pointsPerMillimeter,
                            lineX, 272f * pointsPerMillimeter, ink
                        )
                        page.canvas.drawLine(
                            155f * pointsPerMillimeter, 268f * pointsPerMillimeter,
                            155f * pointsPerMillimeter, 272f * pointsPerMillimeter, ink
                        )
                        printText(
                            page.canvas, getString(R.string.spatial_print_check),
                            276f * pointsPerMillimeter, ink
                        )
                        // The page must be finished before writeTo. The finally block closes the
                        // document even if writing throws, and any exception is sent to
                        // onWriteFailed with its message.
                        pdf.finishPage(page)
                        FileOutputStream(destination.fileDescriptor).use {
                            pdf.writeTo(it)
                        }
                    } finally {
                        pdf.close()
                    }
                    // Reports every page as written, whatever range was requested; the document
                    // only has one page.
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (error: Exception) {
                    callback.onWriteFailed(error.message)
                }
            }

            // Recycles the captured bitmap once the print job ends, so this adapter cannot render
            // again afterwards.
            override fun onFinish() { bitmap.recycle() }
        }, PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build())
    }

    /**
     * Centres text horizontally on the page at a given top offset. The layout width of 535 points,
     * placed 30 points from the left, leaves an equal 30-point margin on each side of the
     * 595-point page. Longer strings wrap inside that width.
     */
    private fun printText(
        canvas: android.graphics.Canvas, text: String,
        top: Float, ink: Paint
    ) {
        // Copies ink so the caller's paint keeps its own alignment. Left alignment means only the
        // layout's ALIGN_CENTER decides the horizontal position.
        val paint = TextPaint(ink).apply { textAlign = Paint.Align.LEFT }
        val layout = StaticLayout.Builder.obtain(
            text, 0, text.length, paint, 535
        )
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()
        // Saves and restores the canvas, so the translate does not shift anything drawn later on
        // the page.
        val save = canvas.save()
        canvas.translate(30f, top)
        layout.draw(canvas)
        canvas.restoreToCount(save)
    }
}

@Composable
fun SpatialSetupScreen(
    status: SpatialTrackingStatus,
    progress: SpatialCalibrationProgress,
    bitmap: Bitmap?,
    message: String,
    actions: SpatialSetupActions,
    gpuEnabled: Boolean = false,
    handLiteEnabled: Boolean = false,
    handHalfRateEnabled: Boolean = true,
    handAdaptiveInputEnabled: Boolean = true,
) {
    val menuHost = rememberMenuHost()
    // The distance (12 inches by default) and the reset-section flag use rememberSaveable and
    // survive recreation. The confirmation flag uses plain remember, so an open dialog closes
    // after recreation.
    val selectedDistance = rememberSaveable { mutableStateOf(CalibrationDistance.INCHES_12) }
    val showReset = rememberSaveable { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    // Calibration can only run while tracking is valid, the cameras are in sync and no solve/validation is running
    val calibrationReady = status.trackingValid && status.synchronized && !progress.solving && !progress.validating

    Surface(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The helper is given the state holders themselves rather than their values, and the
        // lambda it returns is invoked at once inside the Surface.
        SpatialSetupScreenLambda(
            actions,
            menuHost,
            status,
            bitmap,
            progress,
            message,
            calibrationReady,
            selectedDistance,
            showReset,
            gpuEnabled,
            handLiteEnabled,
            handAdaptiveInputEnabled,
            handHalfRateEnabled,
            confirmReset
        )()
    }

    // The dialog is drawn outside the Surface. Confirming clears the flag before calling
    // actions.restart, while dismissing or cancelling only clears the flag.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset.value = false
                        actions.restart()
                    },
                    modifier = Modifier.focusGlide(CircleShape),
                    content = { Text(stringResource(R.string.spatial_reset_confirm)) }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmReset.value = false },
                    modifier = Modifier.focusGlide(CircleShape),
                    content = { Text(stringResource(R.string.spatial_cancel)) }
                )
            },
            title = { Text(stringResource(R.string.spatial_reset_title)) },
            text = { Text(stringResource(R.string.spatial_reset_body)) }
        )
    }
}

@Composable
fun HandCalibrationStatus(status: SpatialTrackingStatus) {
    // Each branch assigns both vals, so the compiler can check that they are definitely set before
    // use.
    val label: Int
    val hint: Int
    when {
        // An exact match on this source string is checked first, so it wins even when
        // calibrationVerified is also true. A verified calibration comes next, and anything else
        // shows as required.
        status.calibrationSource == "luma-ultra-base" -> {
            label = R.string.glasses_hands_base
            hint = R.string.glasses_hands_base_hint
        }
        status.calibrationVerified -> {
            label = R.string.glasses_hands_calibration_verified
            hint = R.string.glasses_hands_ready_hint
        }
        else -> {
            label = R.string.glasses_hands_calibration_required
            hint = R.string.glasses_hands_calibration_required_hint
        }
    }
    // Passes an empty expandable lambda, so the row only shows the label and the hint.
    SettingsRow(stringResource(label), stringResource(hint), expandableContent = {})
}
