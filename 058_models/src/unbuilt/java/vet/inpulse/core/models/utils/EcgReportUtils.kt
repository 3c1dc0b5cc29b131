/*
 * Turns ECG analyses to and from lenient JSON, matches lead names loosely, and downgrades V2
 * rhythm results to V1. It derives V1 heart rates from RR intervals between R-wave sample indexes.
 */
package vet.inpulse.core.models.utils

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.utils.toBpm

private val logger = coreLogModule.getLogger("EcgAnalysis")
private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun EcgAnalysis.Companion.deserializeOrNull(serialized: String?): EcgAnalysis? {
    // A null input returns null without logging.
    serialized ?: return null

    return try {
        json.decodeFromString<EcgAnalysis?>(serialized)
    } catch (ex: SerializationException) {
        // Only serialization errors are caught; the raw text is logged and null returned.
        logger.w(ex) { "Failed to deserialize EcgAnalysis: $serialized" }
        null
    }
}

fun EcgAnalysis.serialize(extraJsonConfig: (JsonBuilder.() -> Unit)? = null): String {
    // Json(json, it) starts from the shared settings and applies the extras, leaving the shared
    // instance unchanged.
    val thisJson = extraJsonConfig?.let { Json(json, it) } ?: json
    return thisJson.encodeToString(this)
}

fun EcgLead.Companion.parseOrNull(name: String): EcgLead? {
    return EcgLead.entries.firstOrNull { lead ->
        lead.toString().equals(name.replace("-", ""), true)
    }
}

fun EcgRhythmAnalysis.V2.toV1(samplingFrequency: Float): EcgRhythmAnalysis.V1 {
    val rrIntervals = rIndexes.toRRListInMs(samplingFrequency)

    // The whole V2 result becomes one element, index 1, with no arrhythmia types.
    return EcgRhythmAnalysis.V1(
        list = listOf(
            EcgRhythmAnalysis.Element.V1(
                index = 1,
                rIndex = rIndexes,
                heartRate = rrIntervals.getMeanHeartRate().toFloat(),
                minimumHeartRate = rrIntervals.getMinimumHeartRate().toFloat(),
                maximumHeartRate = rrIntervals.getMaximumHeartRate().toFloat(),
                leadsWithArrhythmia = listOf(calculusLead),
                arrhythmiaTypes = emptyList()
            )
        )
    )
}

private fun List<List<Int>>.toRRListInMs(samplingFrequency: Float): List<List<Float>> {
    // Each inner list is handled alone: R indexes 100 and 350 at 250 Hz give 250 × 1000 / 250 =
    // 1000 ms. A list with fewer than two indexes yields no intervals.
    return this.map { rWaves -> rWaves.zipWithNext { a, b -> (b - a) * 1000f / samplingFrequency } }
}

// The shortest RR interval corresponds to the highest heart rate
private fun List<List<Float>>.getMaximumHeartRate(): Int {
    return flatten().minOrNull()?.toBpm()?.toInt() ?: 0
}

// The longest RR interval corresponds to the lowest heart rate
private fun List<List<Float>>.getMinimumHeartRate(): Int {
    return flatten().maxOrNull()?.toBpm()?.toInt() ?: 0
}

/**
 * Intervals from all lists are pooled, and their mean is converted to bpm; no intervals gives 0.
 */
private fun List<List<Float>>.getMeanHeartRate(): Int {
    return flatten().averageOrNull()?.toBpm()?.toInt() ?: 0
}

/**
 * Guards the empty case, where average() would return NaN.
 */
private fun Iterable<Float>.averageOrNull(): Float? = if (iterator().hasNext()) average().toFloat() else null
