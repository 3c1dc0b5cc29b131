/*
 * Catalog of device models, each with its USB vendor ID, accepted product IDs, reported type byte
 * and optional packet size. Lookups by type byte, enum name or VID/PID scan entries in declaration
 * order and fall back to UNKNOWN, so where codes are shared the earlier entry wins.
 */
package vet.inpulse.miroza.core.device

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceType(val usbVid: Int, val usbPid: IntArray, val deviceTypeByte: Byte, val packetSizeBytes: Int? = null) {
    UNKNOWN(0x00, intArrayOf(), -1),

    INCARDIO(0x4D8, intArrayOf(0x0A, 0xF23D), 0x01, 1),
    INCARDIO_V3(0xCAFE, intArrayOf(0x11), 0x1F, 2),

    AGILE(0x4D8, intArrayOf(0x53, 0xF23D), 0x02, 1),
    AGILE_V2(0xCAFE, intArrayOf(0xCAFE, 0x61), 0x3D, 2),

    INCARDIO_CS(0x4D8, intArrayOf(0xF23D), 0x03, 1),

    INMONITOR_20(0xCAFE, intArrayOf(0x21), 0x14, 2),
    INMONITOR_BASIC(0x2047, intArrayOf(0x1337), 0x05, 1),
    BPSCAN(0x2047, intArrayOf(0x1337), 0x06, 1),
    BPSCAN_V2(0xCAFE, intArrayOf(0x60), 0x3E, 2),
    BPSCAN_S_V1(0xCAFE, intArrayOf(0x71), 0x71, 2),
    HOLTER_V1(0xCAFE, intArrayOf(0x41), 0x29, 2),

    AFTSCAN(0x4D8, intArrayOf(0x0A), 0x00),
    BLUETOOTH_DONGLE(0x0403, intArrayOf(0x6001), 0x00);

    /**
     * Takes pid before vid; a null vid or pid never matches, and UNKNOWN's empty pid array matches
     * nothing.
     */
    fun matchesVidPid(pid: Int?, vid: Int?) =
        vid == usbVid && usbPid.any { it == pid}

    companion object {
        fun all(): List<DeviceType> = entries.filter { type -> type !in listOf(UNKNOWN, AFTSCAN, BLUETOOTH_DONGLE) }

        fun getDeviceTypeFromByte(typeByte: Byte): DeviceType {
            // Byte 0x00 is shared by AFTSCAN and BLUETOOTH_DONGLE, so it resolves to AFTSCAN.
            return entries.firstOrNull { it.deviceTypeByte == typeByte } ?: UNKNOWN
        }

        fun getDeviceTypeFromString(deviceType: String): DeviceType {
            return entries.firstOrNull { it.toString() == deviceType } ?: UNKNOWN
        }

        /**
         * VID 0x4D8 with PID 0xF23D returns INCARDIO rather than AGILE or INCARDIO_CS, because it
         * is declared first.
         */
        fun getDeviceTypeFromVidPid(vid: Int?, pid: Int?): DeviceType {
            return entries.firstOrNull { it.matchesVidPid(pid, vid) } ?: UNKNOWN
        }
    }
}

/**
 * The when is exhaustive, so a new constant needs a branch here to compile.
 */
fun DeviceType.friendlyName(): String =
    when (this) {
        DeviceType.INCARDIO -> "INcardio"
        DeviceType.INCARDIO_V3 -> "INcardio X"
        DeviceType.AGILE -> "Agile"
        DeviceType.AGILE_V2 -> "Agile"
        DeviceType.INCARDIO_CS -> "INcardio CS"
        DeviceType.INMONITOR_20 -> "INmonitor"
        DeviceType.INMONITOR_BASIC -> "INmonitor"
        DeviceType.BPSCAN -> "BPscan"
        DeviceType.BPSCAN_V2 -> "BPscan"
        DeviceType.BPSCAN_S_V1 -> "BPscan S"
        DeviceType.HOLTER_V1 -> "Holter V1"
        DeviceType.AFTSCAN -> "?"
        DeviceType.BLUETOOTH_DONGLE -> "?"
        DeviceType.UNKNOWN -> "?"
    }
