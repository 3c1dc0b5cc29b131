package vet.inpulse.math

public class DoubleData(public val data: DoubleArray, override val offset: Int = 0, override val stride: Int = 1, override val length: Int = data.size): Data {
    public constructor(length: Int) : this(DoubleArray(length))

    override fun get(index: Int): Double = data[index*stride+offset]

    override fun set(index: Int, value: Double) { data[index*stride+offset] = value }

    override fun toDoubleArray(): DoubleArray {
        // When the view covers the whole array in order, the backing array itself is returned, not
        // a copy.
        if (data.size == length && offset == 0 && stride == 1) return data
        return DoubleArray(length) { get(it) }
    }
}
