package vet.inpulse.core.client.apis.incloud.impl

/**
 * Reads big-endian 4-byte groups as floats; trailing bytes beyond a multiple of 4 are ignored, so
 * 10 bytes give 2 floats.
 */
internal fun ByteArray.toFloatArray(): FloatArray =
    FloatArray(size / 4) { index ->
        val start = index * 4
        // Masking with 0xff stops sign extension. For example, bytes 3F 80 00 00 give 1.0f.
        Float.fromBits(
            (this[start].toInt() and 0xff shl 24) or
                (this[start + 1].toInt() and 0xff shl 16) or
                (this[start + 2].toInt() and 0xff shl 8) or
                (this[start + 3].toInt() and 0xff)
        )
    }
