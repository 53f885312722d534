package com.taldevik.launcher.glasses

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes one hand observation for diagnostics, with enum outcomes written in lowercase so keys
 * stay stable if enum casing changes.
 */
private fun HandObservationDiagnostic.json() = JSONObject()
    .put("outcome", outcome.name.lowercase())
    .put("positionSource", positionSource)
    .put("reconstructedPalmLandmarks", JSONArray(reconstructedPalmLandmarks))
    .put("accepted", accepted).put("triggerEstimate", triggerEstimate)
    .put("triggerGeometryValid", triggerGeometryValid).put("triggerValid", triggerValid)
    .put("gripEstimate", gripEstimate).put("gripGeometryValid", gripGeometryValid)
    .put("gripValid", gripValid)

private fun HandSideMetrics.json() = JSONObject()
    .put("observations", observations).put("accepted", accepted)
    .put("triggerValid", triggerValid).put("gripValid", gripValid)
    .put("triggerAboveClickThreshold", triggerAboveClickThreshold)
    .put("triggerReleased", triggerReleased).put("gripPressed", gripPressed)
    .put("trackingLosses", trackingLosses).put("triggerLosses", triggerLosses)
    .put("gripLosses", gripLosses)
    .put("maximumConsecutiveRejected", maximumConsecutiveRejected)
    .put(
        "outcomes",
        JSONObject().apply {
            // Each outcome becomes a lowercase key mapped to its count as a long; an empty map
            // yields an empty object.
            outcomes.forEach { (outcome, count) ->
                put(outcome.name.lowercase(), count.toLong())
            }
        },
    )

/**
 * Counts cover every processed camera pair, including frames with no hand, so they must not be
 * read as detection accuracy.
 */
private fun HandTrackingMetricSnapshot.json() = JSONObject()
    .put("processedPairs", processedPairs)
    .put("inferencePairs", inferencePairs)
    .put(
        "scope",
        "Processed camera pairs in this tracking connection, including absent hands and setup; not detection accuracy",
    )
    .put("left", left.json()).put("right", right.json())
