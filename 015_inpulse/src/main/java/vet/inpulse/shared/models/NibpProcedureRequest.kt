/*
 * Holds the settings of a pressure procedure (pressure limits, deflation slope, timings and three
 * control gains) and converts them to and from JSON. Callers build one with create, check it with
 * valid against the companion ranges, then send the string from serialize; fromJson reverses this
 * and returns null instead of throwing.
 */
package vet.inpulse.shared.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class NibpProcedureRequest(
    val maxPressure: Int,
    val slope: Int,
    val finalCuffPressure: Int,
    val minimumCurrent: Int,
    val noCuffTime: Int,
    val controlP: Float,
    val controlI: Float,
    val controlD: Float,
) {
    /**
     * Checks only the five integer fields against inclusive ranges; the three control gains are
     * never checked. A slope of 2 fails because the slope range starts at 3.
     */
    fun valid(): Boolean {
        return maxPressure in VALID_MAX_PRESSURE_RANGE
                && slope in VALID_SLOPE
                && finalCuffPressure in VALID_FINAL_CUFF_PRESSURE
                && minimumCurrent in VALID_MINIMUM_CURRENT
                && noCuffTime in VALID_NO_CUFF_TIME
    }

    fun serialize(): String {
        return json.encodeToString(this)
    }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }

        fun fromJson(jsonString: String?): NibpProcedureRequest? {
            return jsonString?.let {
                try {
                    // Decoding as a nullable type means the literal JSON null gives null. A
                    // missing field or a malformed value throws, and that exception is logged with
                    // the raw text and turned into null.
                    json.decodeFromString<NibpProcedureRequest?>(it)
                } catch (ex: Exception) {
                    logger.w(ex) { "Failed to parse NibpProcedureRequest from json: $it" }
                    null
                }
            }
        }

        /**
         * The default values fall inside their ranges (30, 10 and 4), so the result of valid
         * depends only on maxPressure and deflationSlope.
         */
        fun create(
            maxPressure: Int,
            deflationSlope: Int,
            finalCuffPressure: Int = 30,
            minimumCurrent: Int = 10,
            noCuffTime: Int = 4,
            controlP: Float = 0.15f,
            controlI: Float = 0.25f,
            controlD: Float = 0.13f,
        ): NibpProcedureRequest {
            return NibpProcedureRequest(maxPressure, deflationSlope, finalCuffPressure, minimumCurrent, noCuffTime, controlP, controlI, controlD)
        }

        val VALID_MAX_PRESSURE_RANGE = 0..320
        val VALID_SLOPE = 3..20
        val VALID_FINAL_CUFF_PRESSURE = 0..100
        val VALID_MINIMUM_CURRENT = 2..15
        val VALID_NO_CUFF_TIME = 0..20
    }
}
