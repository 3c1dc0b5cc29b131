/*
 * Wraps a float array as one ECG sample. d1 and d2 sit at indices 0 and 1, and d3 and the a-leads
 * are computed from them. Indices 2 to 7 hold optional v1 to v6, and the same slots are also
 * exposed as x, y and z. Setters write straight into the wrapped array.
 */
package vet.inpulse.shared.models

@JvmInline
value class EcgLeadData(val array: FloatArray) {
    init {
        // Requiring three values means index 2 always exists, so the non-null z getter cannot fail
        // here.
        require(array.size >= 3) { "EcgLeadData.size is ${array.size}, but it cannot be smaller than 3" }
    }

    var d1: Float
        get() = array[0]
        set(value) {
            array[0] = value
        }
    var d2: Float
        get() = array[1]
        set(value) {
            array[1] = value
        }

    val d3: Float
        get() = d2 - d1

    /**
     * Example: with d1 = 1 and d2 = 2, d3 = 1, aVR = -1.5, aVL = 0 and aVF = 1.5.
     */
    val aVR: Float
        get() = -(d1 + d2) * 0.5f

    val aVL: Float
        get() = d1 - d2 * 0.5f

    val aVF: Float
        get() = d2 - d1 * 0.5f

    /**
     * pad, v1 and z all use index 2, so setting one changes the others. Assigning null leaves the
     * array unchanged.
     */
    var pad: Float?
        get() = array.getOrNull(2)
        set(value) {
            value?.let {
                array[2] = it
            }
        }


    // Precordial channels. Might be nullable
    var v1: Float?
        get() = array.getOrNull(2)
        set(value) {
            value?.let {
                array[2] = it
            }
        }
    var v2: Float?
        get() = array.getOrNull(3)
        set(value) {
            value?.let {
                array[3] = it
            }
        }
    var v3: Float?
        get() = array.getOrNull(4)
        set(value) {
            value?.let {
                array[4] = it
            }
        }
    var v4: Float?
        get() = array.getOrNull(5)
        set(value) {
            value?.let {
                array[5] = it
            }
        }
    var v5: Float?
        get() = array.getOrNull(6)
        set(value) {
            value?.let {
                array[6] = it
            }
        }
    var v6: Float?
        get() = array.getOrNull(7)
        set(value) {
            value?.let {
                array[7] = it
            }
        }


    // VCG leads
    var x: Float
        get() = array[0]
        set(value) {
            array[0] = value
        }
    var y: Float
        get() = array[1]
        set(value) {
            array[1] = value
        }
    var z: Float
        get() = array[2]
        set(value) {
            array[2] = value
        }

    /**
     * Only the upper bound is checked. An index below 8 but past the array's size still throws
     * from the array access.
     */
    operator fun get(index: Int): Float {
        require(index < MAX_CHANNELS)
        return array[index]
    }

    companion object {
        const val MAX_CHANNELS = 8
    }
}
