package vet.inpulse.math

public class FloatData(public val data: FloatArray, override val offset: Int, override val stride: Int, override val length: Int): Data {
    /**
     * Element i is read from data[i*stride+offset] and widened to Double.
     */
    override fun get(index: Int): Double = data[index*stride+offset].toDouble()

    /**
     * Narrowing to Float drops precision, so a value set and read back may differ.
     */
    override fun set(index: Int, value: Double) { data[index*stride+offset] = value.toFloat() }

    override fun toDoubleArray(): DoubleArray = DoubleArray(length) { get(it) }
}
