/*
 * Fits and evaluates polynomials whose coefficients are in ascending order of power. Both
 * first-order fits sum n, Σx, Σy, Σxy and Σx² in one pass and use the closed-form least-squares
 * slope and intercept. polyfitWithResiduals builds the normal equations for any order, solves them
 * with multik's QR decomposition, and measures the residuals against the fitted Polynomial;
 * polyfit keeps only the polynomial.
 */
package vet.inpulse.math

import kotlin.math.pow
import org.jetbrains.kotlinx.multik.api.mk
import org.jetbrains.kotlinx.multik.api.zeros
import org.jetbrains.kotlinx.multik.ndarray.data.get
import org.jetbrains.kotlinx.multik.ndarray.data.set

// Coefficients are stored in ascending order of power: coefficients[i] multiplies x^i.
@JvmInline
public value class Polynomial(public val coefficients: DoubleArray) {
    init {
        require(coefficients.isNotEmpty()) { "Polynomial must have at least one coefficient" }
    }

    /**
     * A single coefficient gives order 0, a constant.
     */
    public val order: Int get() = coefficients.size - 1

    public fun evaluate(x: Double): Double {
        var result = 0.0
        for (i in coefficients.indices) {
            result += coefficients[i] * x.pow(i)
        }
        return result
    }

    public operator fun invoke(x: Double): Double = evaluate(x)

    override fun toString(): String = buildString {
        for (i in (coefficients.size - 1) downTo 0) {
            val coeff = coefficients[i]
            if (coeff != 0.0) {
                // The separator is skipped only for the highest-power slot, and zero coefficients
                // are left out entirely.
                if (i != coefficients.size - 1) append(" + ")
                append(coeff)
                when (i) {
                    0 -> {}
                    1 -> append("x")
                    else -> append("x^$i")
                }
            }
        }
    }
}

/**
 * Elements past the shorter input are ignored.
 */
fun polynomialFitFirstOrder(x: Data, y: Data): Polynomial {
    // Least-squares linear regression over the common length of x and y
    val n = x.length.coerceAtMost(y.length)
    if (n < 2) {
        throw IllegalArgumentException("Need at least 2 data points to fit a 1st order polynomial")
    }
    var mN = 0.0
    var mEx = 0.0
    var mEy = 0.0
    var mExy = 0.0
    var mEx2 = 0.0
    for (i in 0 until n) {
        val xi = x[i]
        val yi = y[i]
        mN += 1
        mEx += xi
        mEy += yi
        mExy += xi * yi
        mEx2 += xi.pow(2)
    }
    // Worked example: x=0,1,2 and y=1,3,5 give N=3, Σx=3, Σy=9, Σxy=13, Σx²=5, so
    // beta=(39-27)/(15-9)=2 and alpha=(9-6)/3=1. If every x is equal, the denominator is zero.
    val beta = (mN * mExy - mEx * mEy) / (mN * mEx2 - mEx.pow(2))
    val alpha = 1 / mN * (mEy - beta * mEx)
    return Polynomial(doubleArrayOf(alpha, beta))
}


fun firstOrderFit(xs: Sequence<Double>, ys:Sequence<Double>): FirstOrderPoly {
    // Least-squares linear regression over paired sequences
    data class Accumulator(
        var n:Double = 0.0,
        var Ex:Double = 0.0,
        var Ey:Double = 0.0,
        var Exy:Double = 0.0,
        var Ex2:Double = 0.0
    )

    // zip stops at the shorter sequence, so the point count n comes from the shorter input.
    val s =
        xs.zip(ys)
            // Create accumulator
            .fold(Accumulator()) { a, (x, y) ->
                a.n += 1.0
                a.Ex += x
                a.Ey += y
                a.Exy += x * y
                a.Ex2 += x.pow(2)
                a
            }
    // The check runs after the fold, because n is only known once both sequences have been
    // consumed.
    require(s.n >= 2.0) { "Sequences have less than the required 2 data points" }

    val beta = (s.n * s.Exy - s.Ex * s.Ey) / (s.n * s.Ex2 - s.Ex.pow(2))
    val alpha = 1 / s.n * (s.Ey - beta * s.Ex)
    // The slope goes first here, the reverse of Polynomial's ascending order.
    return FirstOrderPoly(beta, alpha)
}


fun polyfit(x: Data, y: Data, order: Int): Polynomial {
    return polyfitWithResiduals(x, y, order).polynomial
}



fun polyfitWithResiduals(x: Data, y: Data, order: Int): FitResult {
    if (order < 0) throw IllegalArgumentException("must be positive")
    if (x.length != y.length) throw IllegalArgumentException("x and y must have the same length")
    if (x.length < order) throw IllegalArgumentException("not enough data points")
    val n = x.length
    val m = order + 1
    // Normal equations: xMat[i,j] sums x^(i+j) and yMat[i] sums y·x^i over all points, both of
    // size order+1.
    val xMat = mk.zeros<Double>(m, m)
    val yMat = mk.zeros<Double>(m)
    // Accumulate
    for (d in 0 until n) {
        val dX = x[d]
        val dY = y[d]
        for (i in 0 until m) {
            for (j in 0 until m) {
                xMat[i, j] += dX.pow(i + j)
            }
            yMat[i] += dY * dX.pow(i)
        }
    }

    // With xMat = QR, the coefficients solve R·c = Qᵀ·y, computed as R⁻¹·(Qᵀ·y).
    val (q, r) = mk.linalg.linAlgEx.qr(xMat)
    val temp = mk.linalg.linAlgEx.dotMV(q.transpose(), yMat)
    val coefficients = mk.linalg.linAlgEx.dotMV(mk.linalg.linAlgEx.inv(r), temp).data.getDoubleArray()
    val p = Polynomial(coefficients)

    // Calculate error
    val res = DoubleData(n)
    for (i in 0 until n) {
        res[i]= y[i] - p(x[i])
    }
    // Sum of squared residuals, stored in FitResult as sumOfSquares.
    val error = res.data.fold(0.0) { acc, e -> acc + e.pow(2) }
    return FitResult(p, res, error)
}
