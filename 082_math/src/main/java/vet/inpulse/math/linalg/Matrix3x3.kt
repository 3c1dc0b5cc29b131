package vet.inpulse.math.linalg

/**
 * Mutable 3x3 matrix of doubles, stored row by row in [data] (9 values): element (i, j) is
 * data[3 * i + j]. Rows are read and replaced as sequences, so row operations can be written with
 * the Sequence operators of this package.
 */
class Matrix3x3(private val data: DoubleArray) {

    /**
     * Only the flat index is bounds-checked, so (0, 3) reads element (1, 0). Indexes past data[8]
     * throw.
     */
    operator fun get(row: Int, col: Int): Double = data[3 * row + col]

    /**
     * Lazy view of a row; it reads the current values of the matrix when iterated.
     */
    fun row(index: Int): Sequence<Double> = (0 until 3).asSequence().map { data[3 * index + it] }

    /**
     * Replaces a row. The values are taken in full before writing, so the new row may be built
     * from views of the row it replaces.
     */
    operator fun set(index: Int, row: Sequence<Double>) {
        // Values past the third are ignored. A row shorter than three leaves its remaining entries
        // unchanged.
        row.take(3).toList().forEachIndexed { col, value -> data[3 * index + col] = value }
    }
}
