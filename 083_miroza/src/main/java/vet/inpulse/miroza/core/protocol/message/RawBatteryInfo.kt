package vet.inpulse.miroza.core.protocol.message

/**
 * This class represents the data registers that come from the battery's fuel gauge chip.
 */
internal data class RawBatteryInfo(val fuelGaugeRegisters: ShortArray) : Message(MessageType.RawBatteryInfo) {

    /**
     * Arrays compare by reference by default, so equality is overridden to compare register
     * contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as RawBatteryInfo

        return fuelGaugeRegisters.contentEquals(other.fuelGaugeRegisters)
    }

    /**
     * Kept consistent with equals: equal register contents give equal hashes, so instances work as
     * map keys.
     */
    override fun hashCode(): Int {
        return fuelGaugeRegisters.contentHashCode()
    }
}
