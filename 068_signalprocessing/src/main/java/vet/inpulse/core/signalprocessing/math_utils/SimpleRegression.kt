package vet.inpulse.core.signalprocessing.math_utils

/**
 * Estimates an ordinary least squares regression model
 * with one independent variable.
 *
 * y = intercept + slope * x
 *
 * r-square and Pearson's r statistics are available.
 *
 * Observations (x,y pairs) are added to the model one at a time.
 * The observations are not stored in memory, so there is no limit
 * to the number of observations that can be added to the model.
 *
 * <p><strong>Usage Notes</strong>: <ul>
 * <li> When there are fewer than two observations in the model, or when
 * there is no variation in the x values (i.e. all x values are the same)
 * all statistics return <code>NaN</code>. At least two observations with
 * different x values are required to estimate a bivariate regression
 * model.
 * </li>
 * <li> getters for the statistics always compute values based on the current
 * set of observations -- i.e., you can get statistics, then add more data
 * and get updated statistics without using a new instance.  There is no
 * "compute" method that updates all statistics.  Each of the getters performs
 * the necessary computations to return the requested statistic.</li>
 * </ul>
 *
 */
class SimpleRegression {
    /** sum of x values  */
    private var sumX: Double = 0.0

    /** total variation in x (sum of squared deviations from xbar)  */
    private var sumXX: Double = 0.0

    /** sum of y values  */
    private var sumY: Double = 0.0

    /** total variation in y (sum of squared deviations from ybar)  */
    private var sumYY: Double = 0.0

    /** sum of products  */
    private var sumXY: Double = 0.0

    /** number of observations  */
    private var n: Long = 0

    /** mean of accumulated x values, used in updating formulas  */
    private var xbar: Double = 0.0

    /** mean of accumulated y values, used in updating formulas  */
    private var ybar: Double = 0.0

    /** whether the model includes an intercept term  */
    private val hasIntercept: Boolean = true

    // ---------------------Public methods--------------------------------------

    /**
     * Adds the observation (x,y) to the regression data set.
     *
     *
     * Uses updating formulas for means and sums of squares.
     *
     * @param x independent variable value
     * @param y dependent variable value
     */
    fun addData(x: Double, y: Double) {
        // The first point only seeds the means; the sums of squares stay 0 until a second point
        // arrives.
        if (n == 0L) {
            xbar = x
            ybar = y
        } else {
            if (hasIntercept) {
                val fact1 = 1.0 + n
                // Welford-style update: the deviation from the old mean scaled by n/(n+1) adds
                // exactly the new point's share of the squared-deviation sum without storing past
                // points.
                val fact2 = n / (1.0 + n)
                val dx = x - xbar
                val dy = y - ybar
                sumXX += dx * dx * fact2
                sumYY += dy * dy * fact2
                sumXY += dx * dy * fact2
                // The means are updated after the sums, because the sums depend on the deviation
                // from the old mean.
                xbar += dx / fact1
                ybar += dy / fact1
            }
        }
        // hasIntercept is always true here, so this raw-moment branch never runs.
        if (!hasIntercept) {
            sumXX += x * x
            sumYY += y * y
            sumXY += x * y
        }
        sumX += x
        sumY += y
        n++
    }


    /**
     * Returns Pearson's product moment correlation coefficient,
     * <code>r</code>.
     *
     * @return Pearson's r
     */
    fun getR(): Double {
        val b1: Double = getSlope()
        // sqrt of R² loses the sign, so the slope supplies it; a NaN slope leaves the result NaN.
        var result: Double = kotlin.math.sqrt(getRSquare())
        if (b1 < 0) {
            result = -result
        }
        return result
    }

    /**
     * Returns the slope of the estimated regression line.
     *
     *
     * The slope is sometimes denoted <code>b1</code>.
     *
     *
     * <p>Returns <code>NaN</code> if there are fewer than two observations
     * in the model, or if there is no variation in x.
     *
     * @return the slope of the regression line
     */
    fun getSlope(): Double {
        if (n < 2) {
            return Double.NaN
        } //not enough data
        // A near-zero x variance means the slope is undefined instead of infinite.
        return if (kotlin.math.abs(sumXX) < 10 * Double.MIN_VALUE) {
            Double.NaN
            //not enough variation in x
        } else sumXY / sumXX
    }

    /**
     * Returns the coefficient of determination,
     * usually denoted r-square.
     *
     *
     * <p>Returns <code>NaN</code> if there are fewer than two observations
     * in the model, or if there is no variation in x.</p>
     *
     * @return r-square statistic for the regression
     */
    fun getRSquare(): Double {
        val ssto: Double = getTotalSumSquares()
        // Equals SXY²/(SXX·SYY); a constant y gives 0/0, which is NaN.
        return (ssto - getSumSquaredErrors()) / ssto
    }

    /**
     * Returns the sum of squared errors (SSE) associated with the regression
     * model.
     *
     *
     * The sum is computed using the computational formula
     * <p><code>SSE = SYY - (SXY * SXY / SXX)</code></p>
     * <p>where <code>SYY</code> is the sum of the squared deviations of the y
     * values about their mean, <code>SXX</code> is similarly defined and
     * <code>SXY</code> is the sum of the products of x and y mean deviations.</p>
     *
     *
     * <p>The return value is constrained to be non-negative - i.e., if due to
     * rounding errors the computational formula returns a negative result,
     * 0 is returned.</p>
     *
     * <p>Returns <code>NaN</code> if there are fewer than two observations
     * in the model.
     *
     * @return sum of squared errors associated with the regression model
     */
    fun getSumSquaredErrors(): Double {
        // Dividing by a zero sumXX gives infinity or NaN, which the max with 0 does not guard
        // against.
        return kotlin.math.max(0.0, sumYY - sumXY * sumXY / sumXX)
    }

    /**
     * Returns the sum of squared deviations of the y values about their mean.
     *
     * If <code>n < 2</code>, this returns <code>NaN</code>.
     *
     * @return sum of squared deviations of y values
     */
    fun getTotalSumSquares(): Double {
        if (n < 2) {
            return Double.NaN
        }
        return sumYY
    }

    companion object {
        /**
         * Serialization version ID
         */
        private const val serialVersionUID = -3004689053607543335L
    }
}
