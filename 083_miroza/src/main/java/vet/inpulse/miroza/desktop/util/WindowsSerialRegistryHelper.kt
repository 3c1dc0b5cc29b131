/*
 * Lists present devices in the Ports and Modem setup classes and turns each usable one into a
 * DeviceInterfaceInfo.Serial with parsed vendor and product ids. getSetupGuidsForName resolves
 * each class name to GUIDs through SetupApiExt. getWindowsSerialPorts then opens one device info
 * set per GUID and reads each device's PortName from the registry with Advapi32. It also fetches
 * an id string, trying the instance id first and the hardware-id property second. A device that
 * fails any step is skipped rather than reported.
 */
package vet.inpulse.miroza.desktop.util

import com.sun.jna.Memory
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Guid.GUID
import com.sun.jna.platform.win32.SetupApi
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.IntByReference

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.log.mirozaLogModule

/**
 * Lists USB serial ports on Windows through SetupAPI and the device registry keys.
 */
internal object WindowsSerialRegistryHelper {
    private val logger =
        mirozaLogModule.getLogger(WindowsSerialRegistryHelper::class.simpleName ?: "")

    /**
     * Access mask passed when opening each device's registry key.
     */
    const val KEY_READ = 0x20019
    /**
     * Property code for the fallback lookup through SetupDiGetDeviceRegistryPropertyW.
     */
    const val SPDRP_HARDWAREID = 1

    /**
     * Captures two 4-digit hex groups. For example, USB\VID_0403&PID_6001 yields 0403 and 6001,
     * which are parsed later as 1027 and 24577.
     */
    val usbVidPidRegex = "VID_([\\dA-Fa-f]{4})&PID_([\\dA-Fa-f]{4})".toRegex()
    /**
     * Matches the same ids when the two parts are joined by '+' instead of '&'.
     */
    val ftdiVidPidRegex = "VID_([\\dA-Fa-f]{4})\\+PID_([\\dA-Fa-f]{4})".toRegex()

    /**
     * Allocates two bytes per character plus a null terminator, so "Ports" takes 12 bytes.
     */
    private fun createPointerWideString(string: String): Memory {
        val length = (string.length + 1) * 2
        val memory = Memory(length.toLong())
        memory.setWideString(0, string)
        return memory
    }

    /**
     * Ports come out in enumeration order, Ports GUIDs before Modem GUIDs; the list is empty if
     * nothing qualifies.
     */
    @Suppress("SpellCheckingInspection")
    fun getWindowsSerialPorts(): List<DeviceInterfaceInfo.Serial> {
        val setupApi = SetupApi.INSTANCE
        val advapi = Advapi32.INSTANCE
        val ext = SetupApiExt.INSTANCE

        // List to hold the serial port information
        val serialPorts = mutableListOf<DeviceInterfaceInfo.Serial>()

        // Use the Ports and Modem class names to get the GUIDs
        val portsGuids = getSetupGuidsForName("Ports") // "Ports" class, includes COM ports
        val modemGuids = getSetupGuidsForName("Modem") // "Modem" class, includes modem-based COM ports

        // The lists are concatenated without removing duplicates, so a GUID found under both names
        // is enumerated twice.
        val guidsToQuery = portsGuids + modemGuids // Combine both sets of GUIDs

        for (guid in guidsToQuery) {
            // Get device information set for serial ports using this GUID
            val deviceInfoSet = setupApi.SetupDiGetClassDevs(
                guid, null, null, SetupApi.DIGCF_PRESENT
            )

            // A failed class lookup skips this GUID, and no info list is left to destroy.
            if (deviceInfoSet == WinBase.INVALID_HANDLE_VALUE) {
                continue
            }

            val deviceInfoData = SetupApi.SP_DEVINFO_DATA()
            // memberIndex advances on every call, and the loop ends at the first false. The same
            // deviceInfoData is refilled for each device.
            var memberIndex = 0

            // Enumerate through the devices
            while (setupApi.SetupDiEnumDeviceInfo(deviceInfoSet, memberIndex++, deviceInfoData)) {
                // Open device registry key to get the port name
                val hKey = setupApi.SetupDiOpenDevRegKey(
                    deviceInfoSet,
                    deviceInfoData,
                    SetupApi.DICS_FLAG_GLOBAL,
                    0,
                    SetupApi.DIREG_DEV,
                    KEY_READ
                )

                // Devices whose registry key cannot be opened are skipped.
                if (hKey == WinBase.INVALID_HANDLE_VALUE) {
                    continue
                }

                // Query the registry to get the port name
                val portNameBuffer = Memory(256)
                // Starts as the buffer's byte size, 256; RegQueryValueEx uses it as the limit on
                // what it writes.
                val portNameLength = IntByReference(portNameBuffer.size().toInt())
                val queryRes = advapi.RegQueryValueEx(
                    hKey,
                    "PortName",
                    0,
                    null,
                    portNameBuffer,
                    portNameLength
                )

                // The key is closed before the result is checked, so it is released on both
                // success and failure.
                advapi.RegCloseKey(hKey)

                // Check if query succeeded
                if (queryRes != WinError.ERROR_SUCCESS) {
                    continue
                }

                val portName = portNameBuffer.getWideString(0)

                // Parallel-port entries in the Ports class are skipped.
                if (portName.startsWith("LPT")) continue

                val hardwareIdPointer = Memory(256)
                val requiredSize = IntByReference()

                // The instance id is tried first, with a size of 128 characters. Only if that
                // fails is the hardware-id property read, with a size of 256 bytes. Both calls
                // write into the same buffer, and if both fail the device is skipped.
                if (!ext.SetupDiGetDeviceInstanceIdW(
                        deviceInfoSet,
                        deviceInfoData,
                        hardwareIdPointer,
                        hardwareIdPointer.size().toInt() / 2,
                        requiredSize
                    ) && !ext.SetupDiGetDeviceRegistryPropertyW(
                        deviceInfoSet,
                        deviceInfoData,
                        SPDRP_HARDWAREID,
                        null,
                        hardwareIdPointer,
                        hardwareIdPointer.size().toInt(),
                        requiredSize
                    )
                ) {
                    continue
                }

                // Reading stops at the first null character, so only the first string in the
                // buffer is used.
                val hardwareId = hardwareIdPointer.getWideString(0)

                logger.t { "Found COM port: $portName, hardwareId: $hardwareId" }

                // The id's prefix picks the regex. Any other prefix, or an id without a VID/PID
                // pair, skips the device through continue.
                val match = if (hardwareId.startsWith("USB")) {
                    usbVidPidRegex.findAll(hardwareId).firstOrNull() ?: continue
                } else if (hardwareId.startsWith("FTDI")) {
                    ftdiVidPidRegex.findAll(hardwareId).firstOrNull() ?: continue
                } else {
                    continue
                }

                // Each group is exactly four hex digits, so the parsed value stays within
                // 0..65535.
                val vid = match.groupValues[1].toInt(16)
                val pid = match.groupValues[2].toInt(16)

                val port = DeviceInterfaceInfo.Serial(
                    portName, vid, pid, null
                )
                serialPorts.add(port)
            }

            // Clean up device info set
            setupApi.SetupDiDestroyDeviceInfoList(deviceInfoSet)
        }

        return serialPorts
    }

    /**
     * Accepts at most 8 GUIDs for the class; if the call returns false, an empty list is returned.
     */
    private fun getSetupGuidsForName(name: String): List<GUID> {
        val portsString = createPointerWideString(name)
        // toArray lays out 8 GUID structures in one contiguous native block, as the array
        // parameter requires.
        val guidsForName = GUID().toArray(8) as Array<GUID>

        val requiredSize = IntByReference()
        val ext = SetupApiExt.INSTANCE
        val r = ext.SetupDiClassGuidsFromNameW(
            portsString,
            guidsForName,
            guidsForName.size,
            requiredSize
        )

        if (!r) return emptyList()

        // requiredSize holds the number of GUIDs written, and only that many entries are copied; a
        // value of 1 gives a one-element list.
        val resultLength = requiredSize.value

        val guids = mutableListOf<GUID>()

        for (i in 0 until resultLength) {
            guids.add(guidsForName[i])
        }

        return guids
    }

}
