/*
 * Adapts a DataGenerator into an ECG sample source: each sample pulls one frame of voltages into a
 * shared array, then converts every channel value to an ADC count.
 */
package vet.inpulse.miroza.core.util.data_generator

import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample

fun DataGenerator.toEcgSampleGenerator(numChannels: Int, adsCalculator: Ads129xCalculator): SampleGenerator<EcgModuleSample> {
    val source = this
    // Reused on every call and sized for a single frame of numChannels values.
    val array = FloatArray(numChannels)
    return object : SampleGenerator<EcgModuleSample> {
        override fun nextSample(): EcgModuleSample {
            source.generateData(array, numChannels, 1)
            return EcgModuleSample(
                leadOff = ByteArray(3),
                channels = IntArray(numChannels) {
                    adsCalculator.voltageToAdc(array[it])
                }
            )
        }

        override fun reset() {
        }

    }
}

/**
 * Builds a list of size elements by calling generator with each index from 0 upward.
 */
private inline fun <T> createArrayList(size: Int, generator: (Int) -> T): ArrayList<T> {
    val list = ArrayList<T>(size)
    for (index in 0 until size) {
        list.add(generator(index))
    }
    return list
}
