/*
 * Chains filters in insertion order, feeding each active filter's output into the next, and offers
 * single-pass, forward-backward and deprecated padded array filtering over that chain. Every pass
 * runs through the same filter objects, so their internal state carries from one call and one pass
 * to the next unless reset is called.
 */
package vet.inpulse.sigproc.filters

class CombinedFilter(val samplingRate: Int) : Filter {

    override var activated: Boolean = true;

    val filters = mutableListOf<Filter>()
    /**
     * Recomputed on every access, so toggling a filter's activated flag takes effect on the next
     * sample; reset still reaches inactive filters.
     */
    private val activeFilters: List<Filter>
        get() = filters.filter { it.activated }

    override fun reset() {
        filters.forEach { it.reset() }
    }

    fun add(filter: Filter) {
        filters.add(filter)
    }

    override fun filterData(newData: Float): Float {
        var filteredData: Float
        filteredData = newData
        activeFilters.forEach { filter ->
            filteredData = filter.filterData(filteredData)
        }
        return filteredData
    }

    override fun filt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int) {
        for (i in 0 until length)
            dest[destOffset + i] = filterData(src[srcOffset + i])
    }

    override fun filtFilt(src: FloatArray, srcOffset: Int, dest: FloatArray, destOffset: Int, length: Int) {
        val ct: Int = 2 * samplingRate
        val ct_fwd = FloatArray(ct)
        val ct_back = FloatArray(ct)

        // Padding needs length to be at least twice ct: with samplingRate 250, ct is 500, and any
        // length under 1000 falls back to one forward pass.
        if (ct > length / 2) {
            filt(src, srcOffset, dest, destOffset, length)
            return
        }

        // Primes the filters with the first ct samples in reverse order so the forward pass starts
        // from a settled state.
        for (i in 0 until ct)
            ct_fwd[i] = filterData(src[srcOffset + ct - 1 - i])

        for (i in 0 until length)
            dest[destOffset + i] = filterData(src[srcOffset + i])

        for (i in 0 until ct)
            ct_back[i] = filterData(src[srcOffset + length - 1 - i])

        // Swaps the two pads while reversing them, which leaves the reversed tail outputs in
        // ct_fwd to prime the backward pass.
        reverse(ct_fwd, ct_back, ct)

        reverseInplace(dest, destOffset, length)

        for (i in 0 until ct)
            filterData(ct_fwd[i])

        // Backward pass over the reversed forward output; reversing again restores time order so
        // the delays of the two passes offset each other.
        for (i in 0 until length)
            dest[destOffset + i] = filterData(dest[destOffset + i])

        reverseInplace(dest, destOffset, length)
    }


    @Deprecated("This method is deprecated. Use filt instead", ReplaceWith("filt(newArray, srcOffset = 0, dest, destOffset = 0, length = newArray.size)"))
    fun filterArray(newArray: FloatArray): FloatArray {
        var cT = 2 * samplingRate

        val filteredArray: FloatArray = FloatArray(newArray.size)

        // limiteaza ct sa nu fie mai mulsi de 50% din toate datele existente
        while (cT > newArray.size / 2)
            cT--

        // daca ct depaseste 10% din rata de esantionare se foloseste ct
        // altfel se filtreaza normal
        if (cT > 0.1 * samplingRate) {
            // redimensionare array pe 2 * ct
            val bufferLength = newArray.size + 2 * cT
            val buffer = FloatArray(bufferLength)
            val bufferOut = FloatArray(bufferLength)

            for (i in 0 until cT)
                // Forward outputs are stored from the end of buffer backwards, so buffer holds
                // them reversed; the second pass writes bufferOut backwards, restoring time order
                // before the middle is copied out.
                buffer[bufferLength - 1 - i] = filterData(newArray[cT - i - 1])

            for (i in newArray.indices)
                buffer[bufferLength - 1 - i - cT] = filterData(newArray[i])

            for (i in 0 until cT)
                buffer[cT - 1 - i] = filterData(newArray[newArray.size - i - 1])

            for (i in 0 until bufferLength)
                bufferOut[bufferLength - 1 - i] = filterData(buffer[i])

            bufferOut.copyInto(filteredArray, 0, startIndex = cT, endIndex = cT + newArray.size)
        } else {
            for (i in newArray.indices) {
                filteredArray[i] = filterData(newArray[i])
            }
        }
        return filteredArray
    }

    private fun reverseInplace(buffer: FloatArray, offset: Int, length: Int) {
        for (i in 0 until (length / 2)) {
            val temp = buffer[offset + i]
            buffer[offset + i] = buffer[offset + length - 1 - i]
            buffer[offset + length - 1 - i] = temp
        }
    }

    private fun reverse(src: FloatArray, dest: FloatArray, length: Int) {
        for (i in 0 until length) {
            val temp = src[i]
            src[i] = dest[length - 1 - i]
            dest[length - 1 - i] = temp
        }
    }
}
