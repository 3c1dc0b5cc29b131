package vet.inpulse.miroza.core.util.data_generator

/**
 * Generates data for the given channel(s)
 */
interface DataGenerator {
    /**
     * Writes sample data into [destination]. [destination] should be of size
     * [channels] * [samples].
     */
    fun generateData(
        destination: FloatArray,
        channels: Int,
        samples: Int,
    )

    /**
     * Restarts generation from the beginning of the data.
     */
    fun reset()
}
