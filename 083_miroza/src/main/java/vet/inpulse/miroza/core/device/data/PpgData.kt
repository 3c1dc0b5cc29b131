/*
 * One PPG sample: red and infrared values with optional raw readings, a status and a timestamp;
 * calibrationInfo is a var, so it can be replaced after creation.
 */
package vet.inpulse.miroza.core.device.data

data class PpgData(val sampleId: Int,
                   val red: Float,
                   val infrared: Float,
                   val status: PpgSampleStatus,
                   val redRaw: Int?,
                   val infraredRaw: Int?,
                   val redLightRaw: Int?,
                   val infraredLightRaw: Int?,
                   var calibrationInfo: PpgState?,
                   val timestamp: Long)
