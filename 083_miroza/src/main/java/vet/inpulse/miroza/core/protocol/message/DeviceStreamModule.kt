/*
 * Lists stream modules, each with a byte type code and a byte size, and maps a type code back to
 * its module.
 */
package vet.inpulse.miroza.core.protocol.message

enum class DeviceStreamModule(
    val type: Byte,
    val size: Byte
) {
    ECG(1, 2),
    PPG(2, 1),
    TEMPERATURE(3, 1),
    ;

    companion object {
        /**
         * Returns null for unknown codes, e.g. 0 or 4, instead of throwing; a new entry also needs
         * its own branch here.
         */
        fun fromTypeOrNull(type: Byte): DeviceStreamModule? {
            return when (type) {
                ECG.type -> ECG
                PPG.type -> PPG
                TEMPERATURE.type -> TEMPERATURE
                else -> null
            }
        }
    }
}
