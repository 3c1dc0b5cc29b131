@file:JvmName("SignalStoreUtilsKt")

package vet.inpulse.signalstore

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.shared.models.EcgLeadData

/**
 * Raw IEEE bits are written big-endian, so NaN payloads survive and readFloat restores the exact
 * value.
 */
fun BufferedSink.writeFloat(value: Float) {
    writeInt(value.toRawBits())
}

fun BufferedSource.readFloat(): Float {
    return Float.fromBits(readInt())
}

/**
 * Little-endian variant; data written with it must be read with readFloatLe, not readFloat.
 */
fun BufferedSink.writeFloatLe(value: Float) {
    writeIntLe(value.toRawBits())
}

fun BufferedSource.readFloatLe(): Float {
    return Float.fromBits(readIntLe())
}

fun BufferedSink.writeDouble(value: Double) {
    writeLong(value.toRawBits())
}

fun BufferedSource.readDouble(): Double {
    return Double.fromBits(readLong())
}

/**
 * Little-endian variant; must be paired with readDoubleLe.
 */
fun BufferedSink.writeDoubleLe(value: Double) {
    writeLongLe(value.toRawBits())
}

fun BufferedSource.readDoubleLe(): Double {
    return Double.fromBits(readLongLe())
}

/**
 * Separates ECG data into individual channels.
 *
 * This function splits a list of ECG data into multiple channels, where each channel
 * corresponds to a different ECG lead. It also tracks the lead-off status for each sample.
 *
 * @param numChannels The number of ECG channels to separate the data into.
 * @param data The list of ECG data samples.
 * @return A [SignalStoreEcgChannels] object containing the separated channels and lead-off status.
 */
fun separateInEcgChannels(numChannels: Int, data: List<EcgData>): SignalStoreEcgChannels {
    // Arrays are lead-major, the transpose of the sample-major input, so one lead can be stored as
    // a single array.
    val channels = List(numChannels) { FloatArray(data.size) }
    val leadOff = IntArray(data.size)
    for (i in data.indices) {
        val ecgData = data[i]
        for (c in 0 until numChannels) {
            // Assumes every sample has at least numChannels leads; fewer throws IndexOutOfBounds.
            channels[c][i] = ecgData.leads[c]
        }
        leadOff[i] = ecgData.leadOffs.leadOffBits
    }
    return SignalStoreEcgChannels(channels, leadOff.asList())
}

/**
 * Separates PPG data into individual channels.
 *
 * This function splits the list of PPG data into two channels, one for the red channel
 * and one for the infrared channel.
 *
 * @param data The list of PPG data samples.
 * @return An array containing two `FloatArray` for the red and infrared channels.
 */
fun separateInPpgChannels(data: List<PpgData>): Array<FloatArray> {
    // Index 0 is red and index 1 is infrared; readers depend on this order.
    val channels = Array(2) { FloatArray(data.size) }
    val red = channels[0]
    val ir = channels[1]
    for (index in data.indices) {
        val ppgData = data[index]
        red[index] = ppgData.red
        ir[index] = ppgData.infrared

    }
    return channels
}

/**
 * Converts a ByteArray to a Long array.
 *
 * This function decodes a ByteArray, representing a sequence of 64-bit integers,
 * into a LongArray. It reads the byte data into a `Buffer` and decodes the values
 * in chunks of 8 bytes, which represent 64-bit signed integers.
 *
 * @return A LongArray containing the decoded values.
 */
fun ByteArray.decodeToLongArray(): LongArray {
    // 8 bytes per value, big-endian, matching encodeFromLongArray.
    return convertTo(8) { limit, buffer ->
        LongArray(limit) { buffer.readLong() }
    }
}

/**
 * Converts a list of Long values to a ByteArray.
 *
 * This function encodes a list of Long values into a ByteArray, writing each 64-bit
 * signed integer as 8 bytes into a `Buffer`.
 *
 * @return A ByteArray containing the encoded values.
 */
fun List<Long>.encodeFromLongArray(): ByteArray {
    // An empty list yields an empty array, which decodes back to an empty LongArray.
    return Buffer().apply {
        for (value in this@encodeFromLongArray) {
            writeLong(value)
        }
    }.readByteArray()
}

/**
 * Converts a ByteArray to a list of `TempSample`.
 *
 * Each sample takes 16 bytes: a `Long` timestamp followed by two `Float` values for t1 and t2.
 *
 * @return A list of `TempSample` containing the decoded data.
 */
fun ByteArray.decodeToTempList(): List<TempSample> {
    // 16 bytes per sample: 8 for the timestamp plus 4 for each float; fields are read in the order
    // encodeFromTempList writes them.
    return convertTo(16) { limit, buffer ->
        List(limit) {
            TempSample(
                timestamp = buffer.readLong(),
                t1 = buffer.readFloat(),
                t2 = buffer.readFloat()
            )
        }
    }
}

/**
 * Converts a list of `TempSample` to a ByteArray.
 *
 * This function encodes a list of `TempSample` objects into a ByteArray. Each `TempSample` contains
 * three components: a `Long` timestamp, and two `Float` values for t1 and t2. These values are written
 * into a `Buffer`, which is then converted to a ByteArray.
 *
 * @return A ByteArray containing the encoded `TempSample` values.
 */
fun List<TempSample>.encodeFromTempList(): ByteArray {
    return Buffer().apply {
        for (temp in this@encodeFromTempList) {
            writeLong(temp.timestamp)
            writeFloat(temp.t1)
            writeFloat(temp.t2)
        }
    }.readByteArray()
}

/**
 * Converts a ByteArray to a list of `Spo2Sample`.
 *
 * This function decodes a ByteArray into a list of `Spo2Sample` objects.
 * It reads the data in chunks of 12 bytes, each representing a `Spo2Sample` with a `Long` timestamp
 * and a `Float` value (SpO2 value).
 *
 * @return A list of `Spo2Sample` containing the decoded data.
 */
fun ByteArray.decodeToSpo2List(): List<Spo2Sample> {
    // 12 bytes per sample: an 8-byte timestamp and a 4-byte float.
    return convertTo(12) { limit, buffer ->
        List(limit) {
            Spo2Sample(
                timestamp = buffer.readLong(),
                value = buffer.readFloat()
            )
        }
    }
}

/**
 * Converts a list of `Spo2Sample` to a ByteArray.
 *
 * This function encodes a list of `Spo2Sample` into a ByteArray. Each `Spo2Sample` consists of a `Long`
 * timestamp and a `Float` value (SpO2 value).
 * These values are stored in a `Buffer`, which is later converted into a ByteArray.
 *
 * @return A ByteArray containing the encoded `Spo2Sample` values.
 */
fun List<Spo2Sample>.encodeFromSpo2List(): ByteArray {
    return Buffer().apply {
        for (spo2 in this@encodeFromSpo2List) {
            writeLong(spo2.timestamp)
            writeFloat(spo2.value)
        }
    }.readByteArray()
}

/**
 * Converts a ByteArray to a list of `CapnoSample`.
 *
 * This function decodes a ByteArray into a list of `CapnoSample` objects.
 * It reads the data in chunks of 11 bytes, each containing a `Long` timestamp and three byte values
 * for `inspiredCO2`, `etCO2`, and `respRate`.
 *
 * @return A list of `CapnoSample` containing the decoded data.
 */
fun ByteArray.decodeToCapnoList(): List<CapnoSample> {
    // 11 bytes per sample: 8 for the timestamp and one each for the three values, e.g. 22 bytes
    // give 2 samples.
    return convertTo(11) { limit, buffer ->
        List(limit) {
            CapnoSample(
                timestamp = buffer.readLong(),
                inspiredCO2 = buffer.readByte().toInt(),
                etCO2 = buffer.readByte().toInt(),
                respRate = buffer.readByte().toInt(),
            )

        }
    }
}

/**
 * Converts a list of `CapnoSample` to a ByteArray.
 *
 * This function encodes a list of `CapnoSample` into a ByteArray. Each `CapnoSample` contains a `Long` timestamp
 * and three values for `inspiredCO2`, `etCO2`, and `respRate`, each written as a single byte.
 * These values are stored in a Buffer, which is later converted into a ByteArray.
 *
 * @return A ByteArray containing the encoded `CapnoSample` values.
 */
fun List<CapnoSample>.encodeFromCapnoList(): ByteArray {
    return Buffer().apply {
        for (capno in this@encodeFromCapnoList) {
            writeLong(capno.timestamp)
            // writeByte keeps only the low 8 bits, and the read side sign-extends, so values above
            // 127 come back negative, e.g. 200 returns as -56.
            writeByte(capno.inspiredCO2)
            writeByte(capno.etCO2)
            writeByte(capno.respRate)
        }
    }.readByteArray()
}

/**
 * Copies the bytes into a [Buffer] and passes it to [constructor] together with the number of
 * whole samples of [sampleSize] bytes it holds.
 */
fun <T> ByteArray.convertTo(
    sampleSize: Int,
    constructor: (limit: Int, buffer: Buffer) -> T
): T {
    val buffer = Buffer().apply { write(this@convertTo) }
    // Integer division drops a trailing partial sample, e.g. 35 bytes with sampleSize 16 gives
    // limit 2 and the last 3 bytes are never read.
    val limit = (this@convertTo.size / sampleSize)
    return constructor(limit, buffer)

}
