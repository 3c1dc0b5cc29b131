/*
 * Wraps a two-slot array holding one red and one infrared PPG reading.
 */
package vet.inpulse.core.models.record_data

@JvmInline
value class PpgSample(
    val array: FloatArray = FloatArray(2)
) {
    /**
     * Red goes in slot 0 and infrared in slot 1, matching the getters below.
     */
    constructor(red: Float, infrared: Float) : this(floatArrayOf(red, infrared))
    /**
     * Setters write into the wrapped array, so every holder of that same array sees the change.
     */
    var red: Float
        get() = array[0]
        set(value) {
            array[0] = value
        }
    var ir: Float
        get() = array[1]
        set(value) {
            array[1] = value
        }
}
