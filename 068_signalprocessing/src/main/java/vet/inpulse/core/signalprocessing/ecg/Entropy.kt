package vet.inpulse.core.signalprocessing.ecg

import kotlin.math.abs
import kotlin.math.ln

/**
 * Both estimators compare windows of length n and n+1, and return the natural log of the ratio of
 * their match rates.
 */
object Entropy {

    /**
     * Calculate approximate entropy for given data array
     * @param n    Lag
     * @param r    Threshold (Standard deviation * multiplicator, i.e) [0.2 * data.std]
     * @param data Original data
     *
     * @return Approximate entropy
     */
    fun approximate(
        n: Int,
        r: Double,
        data: DoubleArray
    ): Double {
        val cumulSum = DoubleArray(2)
        var set: Int
        var count: Double

        // Runs exactly twice, for orders n and n+1. cumulSum[0] holds the order-n result.
        for (order in n..n + 1) {

            set = 0
            count = 0.0
            val elentropy = DoubleArray(data.size - order + 1)

            // Sliding window
            var i = 0
            // Every window is compared with every window including itself, so each count is at
            // least 1 and the log below stays finite.
            while (i <= data.size - order) {
                // window template
                val current_window = DoubleArray(order)
                data.copyInto(current_window, 0, i, i + order)

                // sliding window
                var j = 0
                while (j <= data.size - order) {
                    val sliding_window = DoubleArray(order)
                    data.copyInto(sliding_window, 0, j, j + order)

                    // counting by distance between elements
                    for (k in 0 until order) {
                        // Windows match only when every element pair differs by at most r. A
                        // single larger difference rejects the window.
                        if (abs(current_window[k] - sliding_window[k]) > r && set == 0) {
                            set = 1
                        }
                    }
                    if (set == 0) {
                        count++
                    }
                    set = 0
                    ++j
                }
                // Per-template match fraction. For 10 samples and order 2 there are 9 windows, so
                // the divisor is 9.
                elentropy[i] = count / (data.size - order + 1)
                count = 0.0
                i++
            }

            // the value for a specific order, we get from the sum of all elements of the array ken (order)
            cumulSum[order - n] = Linear.sum(elentropy) / (data.size - order + 1)
        }

        // A larger ratio between order-n and order-(n+1) matches gives a higher entropy. Both
        // values are positive because of the self-matches.
        return ln(cumulSum[0] / cumulSum[1])
    }

    /**
     * Calculate approximate entropy for given data array
     * @param n    Lag
     * @param r    Threshold (Standard deviation * multiplicator, i.e) [0.2 * data.std]
     * @param data Original data
     *
     * @return Approximate entropy
     */
    fun approximate(
        n: Int,
        r: Double,
        data: FloatArray
    ): Float {
        val cumulSum = FloatArray(2)
        var set: Int
        var count: Float

        for (order in n..n + 1) {

            set = 0
            count = 0f
            val elentropy = FloatArray(data.size - order + 1)

            // Sliding window
            var i = 0
            // Same all-pairs scheme as the double version, with float accumulation.
            while (i <= data.size - order) {
                // window template
                val current_window = FloatArray(order)
                data.copyInto(current_window, 0, i, i + order)

                // sliding window
                var j = 0
                while (j <= data.size - order) {
                    val sliding_window = FloatArray(order)
                    data.copyInto(sliding_window, 0, j, j + order)

                    // counting by distance between elements
                    for (k in 0 until order) {
                        if (abs(current_window[k] - sliding_window[k]) > r && set == 0) {
                            set = 1
                        }
                    }
                    if (set == 0) {
                        count++
                    }
                    set = 0
                    ++j
                }
                elentropy[i] = count / (data.size - order + 1)
                count = 0f
                i++
            }

            // the value for a specific order, we get from the sum of all elements of the array ken (order)
            cumulSum[order - n] = Linear.sum(elentropy) / (data.size - order + 1)
        }

        // The ratio is computed in Float before the logarithm.
        return ln(cumulSum[0] / cumulSum[1])
    }

    /**
     * Sample entropy for monitoring the dynamics of the process and classification of signals. Modification for approximate
     * entropy. Sample entropy allows one to compare complexity between time series.
     *
     * @param n lag
     * @param r tolerance, (Standard deviation * multiplicator, i.e) [0.2 * data.std]
     * @param data original data
     *
     * @return Sample entropy
     */
    fun sample(
        n: Int,
        r: Double,
        data: DoubleArray
    ): Double {
        val N = data.size
        val cumulSum = DoubleArray(2)

        // Row i holds data shifted by i, so column c of the first e_order rows is the window
        // starting at c. Every row has N - n columns.
        val data_mat =
            Array(n + 1) {
                DoubleArray(N - n)
            }

        // building a matrix - moving windows or samples
        for (i in 0..n)
            System.arraycopy(data, i, data_mat[i], 0, N - n)

        // for cumulative sums of P(m) and P(m + 1)
        for (e_order in n..n + 1) {
            val count = DoubleArray(N - n)
            val temp_mat =
                Array(e_order) {
                    DoubleArray(N - n)
                }

            for (k in 0 until e_order)
                System.arraycopy(data_mat[k], 0, temp_mat[k], 0, N - n)

            // find the distance for each counting iteration
            for (k in 1 until N - e_order) {
                // subtraction for vector of distance
                val temp =
                    Array(temp_mat.size) {
                        DoubleArray(N - n - k)
                    }

                // every column begin from 1st raw then beginning from 2nd etc.
                val value =
                    Array(temp_mat.size) {
                        DoubleArray(1)
                    }

                for (j in 0 until N - n - k) {
                    // for temp array
                    for (q in temp.indices)
                        temp[q][j] = temp_mat[q][j + k]
                }

                for (o in temp_mat.indices)
                    // The reference window used for offset k is column k-1.
                    value[o][0] = temp_mat[o][k - 1]

                val repmat_new = repmat(value, N - n - k)

                // subtract
                val subsdata =
                    subtractABS(
                        temp,
                        repmat_new
                    )

                // The Chebyshev distance is the largest absolute element difference over the rows
                // of a window.
                val dist = max(subsdata) // get max for array

                // logical operation
                val dBool =
                    getArrayDistance(
                        dist,
                        r
                    )

                // Counts for offset k are stored at index k-1. Both orders are normalised by N -
                // n, so the ratio below compares them on the same scale.
                count[k - 1] = sum(dBool) / (N - n) // arithmetic mean  )
            }
            // zero is for P(m) second is for P(m+1)
            cumulSum[e_order - n] = sum(count) / (N - n) // arithmetic mean
        }

        // When no pairs match at order n+1, the ratio divides by zero and the result is infinite.
        return ln(cumulSum[0] / cumulSum[1])
    }

    /**
     * Sample entropy for monitoring the dynamics of the process and classification of signals. Modification for approximate
     * entropy. Sample entropy allows one to compare complexity between time series.
     *
     * @param n lag, embedded dim
     * @param r Threshold (Standard deviation * multiplicator, i.e) [0.2 * data.std]
     * @param data original data
     *
     * @return Sample entropy
     */
    fun sample(
        n: Int,
        r: Double,
        data: FloatArray
    ): Float {
        val N = data.size
        val cumulSum = FloatArray(2)

        val data_mat =
            Array(n + 1) {
                FloatArray(N - n)
            }

        // building regressor matrix (moving windows or samples)
        for (i in 0..n)
            System.arraycopy(data, i, data_mat[i], 0, N - n)

        // for cumulative sums of P(m) and P(m + 1)
        for (e_order in n..n + 1) {
            val count = FloatArray(N - n)
            val temp_mat =
                Array(e_order) {
                    FloatArray(N - n)
                }

            for (k in 0 until e_order)
                System.arraycopy(data_mat[k], 0, temp_mat[k], 0, N - n)

            // find the distance between all members for each counting iteration
            for (k in 1 until N - e_order) {
                // subtraction for vector of distance
                val temp =
                    Array(temp_mat.size) {
                        DoubleArray(N - n - k)
                    }

                // every column begin from 1st raw then beginning from 2nd etc.
                val value =
                    Array(temp_mat.size) {
                        DoubleArray(1)
                    }

                for (j in 0 until N - n - k) {
                    // for temp array
                    for (q in temp.indices)
                        temp[q][j] = temp_mat[q][j + k].toDouble()
                }

                for (o in temp_mat.indices)
                    value[o][0] = temp_mat[o][k - 1].toDouble()

                val repmat_new = repmat(value, N - n - k)

                // subtract
                val subsdata =
                    subtractABS(
                        temp,
                        repmat_new
                    )

                // Each column's maximum over the rows is the window distance.
                val dist = max(subsdata) // get max for array

                // Boolean for each row in dist arr
                val dBool = getArrayDistance(dist, r)

                // Float version stores counts in single precision after the double-precision sum.
                count[k - 1] = (sum(dBool) / (N - n)).toFloat() // sum of resonable distances
            }

            cumulSum[e_order - n] = sum(count) / (N - n) // arithmetic mean  )
        }

        return ln(cumulSum[0] / cumulSum[1])
    }

    // Copy matrix N - times
    fun repmat(
        data: Array<DoubleArray>,
        size: Int
    ): Array<DoubleArray> {
        // Only the first column of each row is copied, giving a matrix of `size` equal columns.
        val count = data.size

        val new_matrix =
            Array(data.size) {
                DoubleArray(size)
            }

        for (i in 0 until count)
            for (j in 0 until size)
                new_matrix[i][j] = data[i][0]

        return new_matrix
    }

    // path, works only for matrix with the same size
    fun subtractABS(
        data: Array<DoubleArray>,
        data1: Array<DoubleArray>
    ): Array<DoubleArray> {
        val deltaData =
            Array(data.size) {
                DoubleArray(data[0].size)
            }

        for (j in data.indices)
            for (i in 0 until data[0].size)
                // Indexing follows data's shape, so data1 needs at least as many rows and columns.
                deltaData[j][i] = abs(data[j][i] - data1[j][i])

        return deltaData
    }

    fun max(data: Array<DoubleArray>): DoubleArray {
        // Takes the maximum down each column. Empty rows or no rows cause an index error.
        val new_dist = DoubleArray(data[0].size)

        for (i in new_dist.indices) {
            var max = data[0][i]

            for (j in 1 until data.size)
                max = maxOf(data[j][i], max)

            new_dist[i] = max
        }

        return new_dist
    }

    fun getArrayDistance(data: DoubleArray, r: Double): DoubleArray {
        val bArr = DoubleArray(data.size)

        // The comparison is strict, so a distance equal to r is not a match. approximate() instead
        // counts a difference equal to r as a match.
        for (i in data.indices) if (data[i] < r)
            bArr[i] = 1.0 else
            bArr[i] = 0.0

        return bArr
    }

    fun sum(data: DoubleArray): Double {
        var sum = 0.0

        for (aDist in data)
            sum += aDist

        return sum
    }

    fun sum(data: FloatArray): Float {
        var sum = 0f

        for (aDist in data)
            sum += aDist

        return sum
    }
}
