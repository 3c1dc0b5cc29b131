/*
 * Finds candidate serial devices on the current desktop platform and wraps each as a
 * DeviceInterfaceInfo.Serial. getPossibleSerialDevices picks the method from
 * NativePlatform.current. Windows is handed to WindowsSerialRegistryHelper, and macOS keeps jssc
 * port names that match USB-serial tty patterns, without ids. Linux walks /dev and sysfs to attach
 * vendor and product ids. Any other platform gets an empty list.
 */
package vet.inpulse.miroza.desktop.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import jssc.SerialPortList

import kotlin.io.path.absolutePathString
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.text.Charsets

import okio.Buffer
import okio.ByteString.Companion.decodeHex

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * __Work on Windows is on [WindowsSerialRegistryHelper] class.__
 */
internal object USBDetectorHelper {

    private val logger = mirozaLogModule.getLogger(USBDetectorHelper::class.simpleName ?: "")

    /**
     * Decodes hex such as "FFFF" into two bytes and reads them as a big-endian short, which gives
     * -1. The mask turns that back into 65535. decodeHex throws on odd-length or non-hex input,
     * and readShort throws if fewer than two bytes were decoded.
     */
    private fun readShortFromHex(hex: String): Int {
        val buf = Buffer()
        // USB vendor and product ids are unsigned 16-bit values
        return buf.write(hex.decodeHex()).readShort().toInt() and 0xFFFF
    }

    fun getPossibleSerialDevices(): List<DeviceInterfaceInfo.Serial> {
        return when (NativePlatform.current) {
            KotlinPlatform.Desktop.Win -> WindowsSerialRegistryHelper.getWindowsSerialPorts()
            // macOS entries carry only the port name; vendor and product ids stay null.
            KotlinPlatform.Desktop.Mac -> getAllSerialPortNames()
                .filter { it.contains("tty.usbserial") || it.contains("tty.usbmodem") }.map {
                    DeviceInterfaceInfo.Serial(
                        it, null, null, null
                    )
                }

            KotlinPlatform.Desktop.Linux -> getSerialPortsLinux()
            is KotlinPlatform.Desktop.Other -> emptyList()
            KotlinPlatform.Android -> emptyList()
            KotlinPlatform.Ios -> emptyList()
        }
    }

    fun getSerialPortsLinux(): List<DeviceInterfaceInfo.Serial> {
        logger.d { "getSerialPortsLinux()" }

        val path = Paths.get("/dev/")
        // Only ttyUSB and ttyACM nodes are considered; ttyUSB entries come first in the result.
        val entries = path.listDirectoryEntries("ttyUSB*") + path.listDirectoryEntries("ttyACM*")

        return entries.mapNotNull {
            val deviceName = it.name
            // Nodes without a sysfs device link return null, and mapNotNull drops them.
            val devicePath = Paths.get("/sys/class/tty/$deviceName/device")
            if (Files.exists(devicePath)) {
                val fullDevicePath = devicePath.toRealPath()
                // The name that the subsystem symlink resolves to decides whether ids are read;
                // any subsystem other than usb-serial yields a Serial with null ids.
                val subsystem = fullDevicePath.resolve("subsystem").toRealPath().name
                if (subsystem == "usb-serial") {
                    // Two levels above the resolved device directory is read as the USB device
                    // holding idVendor and idProduct. An empty file gives a null id, while a
                    // missing file makes readAllLines throw.
                    val usbDevicePath = fullDevicePath.parent.parent
                    val vid = Files.readAllLines(usbDevicePath.resolve("idVendor"), Charsets.UTF_8).firstOrNull()
                        ?.let { readShortFromHex(it) }
                    val pid = Files.readAllLines(usbDevicePath.resolve("idProduct"), Charsets.UTF_8).firstOrNull()
                        ?.let { readShortFromHex(it) }

                    DeviceInterfaceInfo.Serial(it.absolutePathString(), vid, pid, null)
                } else {
                    DeviceInterfaceInfo.Serial(
                        it.absolutePathString(), null, null, null
                    )
                }
            } else {
                null
            }
        }
    }

    private fun getHexWith4Digits(hexWith4Digits: Int): String {
        return String.format("%04X", hexWith4Digits)
    }

    private fun getAllSerialPortNames(): Set<String> {
        return SerialPortList.getPortNames().toSet()
    }
}
