package vet.inpulse.math.linalg

/**
 * Mutable vector of three doubles, also addressable by index (0 = x, 1 = y, 2 = z).
 */
class Vec3(var x: Double, var y: Double, var z: Double) {

    operator fun get(index: Int): Double = when (index) {
        0 -> x
        1 -> y
        2 -> z
        else -> throw IndexOutOfBoundsException("Index $index out of bounds for a 3-vector")
    }

    /**
     * Same index mapping as get. An invalid index throws before any component is written.
     */
    operator fun set(index: Int, value: Double) {
        when (index) {
            0 -> x = value
            1 -> y = value
            2 -> z = value
            else -> throw IndexOutOfBoundsException("Index $index out of bounds for a 3-vector")
        }
    }
}
