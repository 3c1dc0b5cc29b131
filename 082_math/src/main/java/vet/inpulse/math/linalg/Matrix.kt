package vet.inpulse.math.linalg

inline operator fun Sequence<Double>.times(col: Sequence<Double>): Double {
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
        for (i in (j + 1)..2) {
            // Skips a row whose entry is already zero; a zero pivot skips elimination and can
            // leave the back substitution dividing by zero.
            if(system[i, j] == 0.0 || system[j, j] == 0.0) continue
            val coef = -system[i, j] / system[j, j]
            // Mutates both system and values in place.
            system[i] = system.row(i) + system.row(j) * coef
            values[i] = values[i] + values[j] * coef
        }
    }
    // Back substitution, last unknown first, relying on the upper triangle built above.
    val x2 = values[2] / system[2, 2]
    val x1 = (values[1] - (system[1, 2] * x2)) / system[1, 1]
    val x0 = (values[0] - (system[0, 1] * x1) - (system[0, 2] * x2)) / system[0, 0]
    return Vec3(x0, x1, x2)
}
