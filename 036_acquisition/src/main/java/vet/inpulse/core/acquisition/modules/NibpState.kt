/*
 * Maps the integer state codes 0x01 through 0x04 onto named states.
 */
package vet.inpulse.core.acquisition.modules

enum class NibpState(val value: Int) {
    IDLE(0x01),
    INFLATING(0x02),
    CONTROLLING(0x03),
    CALIBRATING(0x04);

    companion object {
        fun parseFrom(value: Int): NibpState? {
            // A code with no matching entry yields null.
            return entries.firstOrNull { it.value == value }
        }
    }
}
