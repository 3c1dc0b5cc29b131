/*
 * Per-species bounds for the detection threshold and for heart rate in beats per minute; CUSTOM
 * has the widest heart-rate range, 2 to 400 bpm.
 */
package vet.inpulse.core.signalprocessing.ecg.onlinedetector

enum class SpeciesForOnlineDetector(
    val minDetectionThreshold: Float,
    val maxDetectionThreshold: Float,
    val minBpm: Number,
    val maxBpm: Number
) {
    CAT(0.005f, 5f, 40, 400),
    DOG(0.02f, 20f, 30, 333),
    HUMAN(0.1f, 50f, 20, 333),
    HORSE(0.02f, 5f, 20, 300),
    CUSTOM(0.0025f, 1000f, 2, 400)
}
