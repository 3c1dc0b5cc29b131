/*
 * Lead-off bit per channel; X, Y and Z reuse the RA, LA and LL bits, so a mask cannot tell those
 * pairs apart.
 */
package vet.inpulse.miroza.core.device.data

enum class EcgChannel(val leadOffBitMask: Int) {
    RA(1), LA(1 shl 1), LL(1 shl 2), V1(1 shl 3), V2(1 shl 4),
    V3(1 shl 5), V4(1 shl 6), V5(1 shl 7), V6(1 shl 8),
    X(RA.leadOffBitMask), Y(LA.leadOffBitMask), Z(LL.leadOffBitMask)
}
