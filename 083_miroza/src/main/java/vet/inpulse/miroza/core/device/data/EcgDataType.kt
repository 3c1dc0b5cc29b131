/*
 * Lists ECG channel layouts, each paired with its channel count.
 */
package vet.inpulse.miroza.core.device.data

enum class EcgDataType(
    val numChannels: Int,
) {
    BIPOLARS_WITH_6_PRECORDIALS(8),
    BIPOLARS_WITH_1_PRECORDIAL(3),
    BIPOLARS_WITH_PAD(3),
    XYZ(3)
}
