/*
 * Holds one immutable snapshot of hand-tracking diagnostics and turns it into a JSON object for
 * reporting. The snapshot covers per-camera and raw hand counts, match, reconstruction and
 * acceptance counts, timings, observation time and age, and optional per-side and metric details.
 * The json method reads each field once and nests each child object by calling its own json
 * method.
 */
package com.taldevik.launcher.glasses

import org.json.JSONObject

/**
 * Every field except message has a default, so a caller can build one from a message alone. The
 * previous raw hand counts and observation age default to -1, inferenceHandLimit defaults to 2,
 * and the rest default to zero or null.
 */
data class HandTrackingDiagnostics(
    val message: String,
    val leftCameraHands: Int = 0,
    val rightCameraHands: Int = 0,
    val matched: Int = 0,
    val reconstructed: Int = 0,
    val accepted: Int = 0,
    val preprocessMs: Float = 0f,
    val inferenceMs: Float = 0f,
    val triggerValid: Int = 0,
    val gripValid: Int = 0,
    val leftRawHands: Int = 0,
    val rightRawHands: Int = 0,
    val previousLeftRawHands: Int = -1,
    val previousRightRawHands: Int = -1,
    val leftInferenceMs: Float = 0f,
    val rightInferenceMs: Float = 0f,
    val inferenceHandLimit: Int = 2,
    val observationTimeNs: Long = 0L,
    val observationAgeMs: Float = -1f,
    val left: HandObservationDiagnostic? = null,
    val right: HandObservationDiagnostic? = null,
    val observations: HandTrackingMetricSnapshot? = null,
) {
    /**
     * Keys match the property names, plus an "experimental" key always set to true. When left,
     * right or observations is null, org.json's put with a null value leaves that key out, so
     * readers must treat those three keys as optional.
     */
    fun json(): JSONObject = JSONObject()
        .put("message", message)
        .put("experimental", true)
        .put("leftCameraHands", leftCameraHands)
        .put("rightCameraHands", rightCameraHands)
        .put("matched", matched)
        .put("reconstructed", reconstructed)
        .put("accepted", accepted)
        .put("preprocessMs", preprocessMs)
        .put("inferenceMs", inferenceMs)
        .put("triggerValid", triggerValid)
        .put("gripValid", gripValid)
        .put("leftRawHands", leftRawHands)
        .put("rightRawHands", rightRawHands)
        .put("previousLeftRawHands", previousLeftRawHands)
        .put("previousRightRawHands", previousRightRawHands)
        .put("leftInferenceMs", leftInferenceMs)
        .put("rightInferenceMs", rightInferenceMs)
        .put("inferenceHandLimit", inferenceHandLimit)
        .put("observationTimeNs", observationTimeNs)
        .put("observationAgeMs", observationAgeMs)
        .put("left", left?.json())
        .put("right", right?.json())
        .put("observations", observations?.json())
}
