package vet.inpulse.math.filter

import vet.inpulse.shared.utils.InpulseExperimental

@InpulseExperimental
sealed class Filter {

    inline fun filter(input: Double): Double {
        return when (this) {
            is Single.FirstOrder -> filterOne(input)
            is Single.Biquad -> filterOne(input)
            is Cascaded -> filterOne(input)
        }
    }

    inline fun filter(input: Float): Float = filter(input.toDouble()).toFloat()

    /**
     * Apply filtering to a double array of data, with optional non-destructive output.
     *
     * @param src the source array of data to be filtered
     * @param srcOffset the first index from [src] to be filtered
     * @param srcStride the stride used to retrieve elements from [src].
     * @param dest the destination buffer for the filtered data. If set, non-destructive filtering is performed.
     *
     * For filtering in-place, just leave the default set for this parameter.
     * @param destOffset the first index from [dest] at which output data will be written to
     * @param destStride the stride value used to write elements to [dest].
     * @param length the number of samples to be filtered, from [src]. This should be a non-negative value.
     */
    fun filter(
        src: DoubleArray,
        srcOffset: Int = 0,
        srcStride: Int = 1,
        dest: DoubleArray = src,
        destOffset: Int = 0,
        destStride: Int = 1,
        length: Int = src.size
    ) {
        return when (this) {
            is Single.FirstOrder -> {
                for (i in 0 until length) {
                    val x = src[i * srcStride + srcOffset]
                    dest[i * destStride + destOffset] = filterOne(x)
                }
            }

            is Single.Biquad -> {
                for (i in 0 until length) {
                    val x = src[i * srcStride + srcOffset]
                    dest[i * destStride + destOffset] = filterOne(x)
                }
            }

            is Cascaded -> {
                filterArray(
                    src, srcOffset, srcStride,
                    dest, destOffset, destStride,
                    length
                )
            }
        }
    }

    /**
     * Stage order follows the call order of the operands. The resulting cascade holds the same
     * Single instances, not copies, so their delay state is shared with the inputs.
     */
    fun combine(other: Filter): Cascaded {
        if (this is Single && other is Single) {
            return Cascaded(arrayOf<Single>(this, other))
        }

        if (this is Cascaded && other is Cascaded) {
            return Cascaded(this.filters + other.filters)
        }

        if (this is Cascaded && other is Single)
            return Cascaded(
                this.filters +
                    other
            )

        if (this is Single && other is Cascaded)
            // Here the Single receiver runs after every stage of other, not before.
            return Cascaded(
                other.filters +
                    this
            )

        // The sealed hierarchy has only Single and Cascaded, so one of the four branches above
        // always returns.
        error("unreachable")
    }

    fun reset() {
        when (this) {
            is Single.FirstOrder -> resetFilter()
            is Single.Biquad -> resetFilter()
            is Cascaded -> resetFilters()
        }
    }

    /**
     * Stages run in array order, each feeding its output to the next. The state lives in the
     * stages, so it carries over between calls until reset.
     */
    class Cascaded(val filters: Array<Single>) : Filter() {
        inline fun filterOne(input: Double): Double {
            var x = input
            for (f in filters)
                x = when (f) {
                    is Single.FirstOrder -> f.filterOne(x)
                    is Single.Biquad -> f.filterOne(x)
                }
            return x
        }


        inline fun filterOne(input: Float): Float = filterOne(input.toDouble()).toFloat()

        fun filterArray(
            data: DoubleArray,
            srcOffset: Int = 0,
            srcStride: Int = 1,
            dest: DoubleArray = data,
            destOffset: Int = 0,
            destStride: Int = 1,
            length: Int = data.size
        ) {
            // With no stages, nothing is written, so dest keeps its previous contents.
            if (filters.isEmpty()) return
            this.filters[0].filter(data, srcOffset, srcStride, dest, destOffset, destStride, length)
            for (f in this.filters.indices.drop(1)) {
                // Only the first stage reads from data. Later stages work in place on dest, using
                // dest's offset and stride for both reading and writing.
                this.filters[f].filter(dest, destOffset, destStride, dest, destOffset, destStride, length)
            }
        }

        fun resetFilters() {
            for (f in filters) f.reset()
        }
    }


    sealed class Single : Filter() {
        /**
         * Transposed direct form II with one delay. For example, with a0=0.5, a1=0.5 and b1=0, the
         * inputs 1, 1 give 0.5 and then 1.0.
         */
        class FirstOrder(val a0: Double, val a1: Double, val b1: Double) : Single() {
            var z1: Double = 0.0

            inline fun filterOne(input: Double): Double {
                // Output must be computed before z1 is overwritten, because the new z1 depends on
                // out.
                val out = input * a0 + z1
                z1 = input * a1 - b1 * out
                return out
            }

            inline fun filterOne(input: Float) = filterOne(input.toDouble()).toFloat()

            fun resetFilter() {
                z1 = 0.0
            }
        }

        /**
         * Transposed direct form II with two delays. The b coefficients are subtracted, so they
         * carry the feedback sign already flipped.
         */
        class Biquad(val a0: Double, val a1: Double, val a2: Double, val b1: Double, val b2: Double) : Single() {
            var z1: Double = 0.0
            var z2: Double = 0.0

            inline fun filterOne(input: Double): Double {
                val out = input * a0 + z1
                // z1 takes the old z2 before z2 is updated on the next line. Swapping these two
                // lines would drop a sample of delay.
                z1 = input * a1 + z2 - b1 * out
                z2 = input * a2 - b2 * out
                return out
            }

            inline fun filterOne(input: Float) = filterOne(input.toDouble()).toFloat()

            fun resetFilter() {
                z1 = 0.0
                z2 = 0.0
            }
        }
    }


}
