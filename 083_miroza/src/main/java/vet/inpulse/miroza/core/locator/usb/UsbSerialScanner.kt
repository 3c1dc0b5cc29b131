package vet.inpulse.miroza.core.locator.usb

import vet.inpulse.miroza.core.locator.InterfaceScanner

/**
 * Scanner that can leave out named COM ports; the exclusion list stays in force across scans until
 * it is cleared or entries are removed, so callers must undo exclusions explicitly.
 */
internal interface UsbSerialScanner : InterfaceScanner {

    /** Clears the list of COM ports that should be excluded from results */
    fun clearExcludedComPorts()

    /**
     * Adds a port to exclude in all coming scans
     * @return will return true if the port was added, false if the port already exists in the list
     */
    @Suppress("unused")
    fun addExcludedPort(comPortName: String): Boolean

    /**
     * Removes a port that was previously excluded, does NOT return the port if its already on screen
     * @return will return true if the port was removed, false if the port was not found on the list
     */
    @Suppress("unused")
    fun removeExcludedPort(comPortName: String): Boolean

    /**
     * All COM ports excluded of
     * @return this returns a set with all COM ports currently excluded
     */
    fun excludedComPorts(): Set<String>
}
