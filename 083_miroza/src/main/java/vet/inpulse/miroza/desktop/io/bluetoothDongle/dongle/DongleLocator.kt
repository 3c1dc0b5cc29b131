package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

/**
 * Finds the Bluetooth dongle attached to this computer. A dongle found before is handed out again
 * while it still answers; otherwise a new search is made.
 */
interface DongleLocator<A> {
    /**
     * Returns the dongle, or null when none is found.
     */
    suspend fun getOrFindDongle(): A?
}
