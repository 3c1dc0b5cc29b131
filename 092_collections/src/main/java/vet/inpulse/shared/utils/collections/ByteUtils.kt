package vet.inpulse.shared.utils.collections

/**
 * Rebuilds a float from the four bytes of its raw bit pattern ([Float.toRawBits]), most
 * significant byte first.
 */
fun floatFromBytes(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Float =
    Float.fromBits(
        ((b0.toInt() and 0xff) shl 24) or
            ((b1.toInt() and 0xff) shl 16) or
            ((b2.toInt() and 0xff) shl 8) or
            (b3.toInt() and 0xff)
    )
