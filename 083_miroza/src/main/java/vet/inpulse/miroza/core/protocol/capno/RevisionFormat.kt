/*
 * Maps each revision format to a byte. Byte order differs from declaration order, since Invalid is
 * 0x04 while FullSoftware is 0x00.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class RevisionFormat(val byte: Byte) {
    Invalid(0x04),
    FullSoftware(0x00),
    Bootcode(0x02),
}
