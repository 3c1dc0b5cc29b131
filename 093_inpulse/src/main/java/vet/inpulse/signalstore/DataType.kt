package vet.inpulse.signalstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Supported numeric data types for stored signals.
 *
 * Each DataType maps to the codec that encodes and decodes
 * its numeric representation.
 */
@Serializable
sealed interface DataType {
    /**
     * Get the codec implementation for this data type.
     */
    fun codec(): Codec<*> = when (this) {
        is Int8 -> Int8Codec
        is Int16 -> Int16Codec
        is Int32 -> Int32Codec
        is Int64 -> Int64Codec
        is Varint -> VarintCodec
        is Float32 -> Float32Codec
        is Float64 -> Float64Codec
    }

    /**
     * Get the word size in bytes for this data type.
     * For Varint this is 8, though the encoded size varies.
     */
    val wordSizeBytes: Int

    /**
     * The serial name is what gets written into stored metadata; renaming it makes existing
     * entries undecodable.
     */
    @Serializable
    @SerialName("int8")
    data object Int8 : DataType {
        /**
         * One byte per sample, so stored values stay within -128..127.
         */
        override val wordSizeBytes: Int = 1
    }

    @Serializable
    @SerialName("int16")
    data object Int16 : DataType {
        override val wordSizeBytes: Int = 2
    }

    @Serializable
    @SerialName("int32")
    data object Int32 : DataType {
        override val wordSizeBytes: Int = 4
    }

    @Serializable
    @SerialName("int64")
    data object Int64 : DataType {
        override val wordSizeBytes: Int = 8
    }

    @Serializable
    @SerialName("varint")
    data object Varint : DataType {
        /**
         * The value counts the maximum encoded width, not a fixed size: each varint takes between
         * one and eight bytes, so size estimates from it are upper bounds.
         */
        override val wordSizeBytes: Int = 8
    }

    @Serializable
    @SerialName("float32")
    data object Float32 : DataType {
        override val wordSizeBytes: Int = 4
    }

    @Serializable
    @SerialName("float64")
    data object Float64 : DataType {
        override val wordSizeBytes: Int = 8
    }
}
