/*
 * Provides Double sequence arithmetic (dot product, scaling, elementwise sum) and uses it to solve
 * a 3×3 linear system by elimination and back substitution, overwriting the given system and
 * values in place.
 */
package vet.inpulse.math.linalg

inline operator fun Sequence<Double>.times(col: Sequence<Double>): Double {
    // zip stops at the shorter sequence, so extra entries are ignored.
    return zip(col).fold(0.0) { acc, (a, b) -> acc + a * b }
}

inline infix operator fun Sequence<Double>.times(value: Double): Sequence<Double> {
    return map { it * value }
}

operator fun Sequence<Double>.plus(row: Sequence<Double>): Sequence<Double> {
    return zip(row).map { (a, b) -> a + b }
}

fun gaussianElimination(system: Matrix3x3, values: Vec3): Vec3 {
    for (j in 0..1) {
        if (system[j, j] == 0.0) {
            val k = ((j + 1)..2).firstOrNull { system[it, j] != 0.0 }
            if (k != null) {
                // Both rows are copied before either is written, so the second assignment never
                // reads a replaced row.
                val rowJ = system.row(j).toList()
                val rowK = system.row(k).toList()
                system[j] = rowK.asSequence()
                system[k] = rowJ.asSequence()
                val v = values[j]
                values[j] = values[k]
                values[k] = v
            }
        }
        for (i in (j + 1)..2) {
            // Skips a row whose entry is already zero; a zero pivot remaining after the row swap
            // means the system is singular.
            if(system[i, j] == 0.0 || system[j, j] == 0.0) continue
            // Example: entry 4 under pivot 2 gives coef -2, which zeroes that entry.
            val coef = -system[i, j] / system[j, j]
            system[i] = system.row(i) + system.row(j) * coef
            values[i] = values[i] + values[j] * coef
        }
    }
    // A zero pivot yields Infinity or NaN here rather than an exception.
    val x2 = values[2] / system[2, 2]
    val x1 = (values[1] - (system[1, 2] * x2)) / system[1, 1]
    val x0 = (values[0] - (system[0, 1] * x1) - (system[0, 2] * x2)) / system[0, 0]
    return Vec3(x0, x1, x2)
}
