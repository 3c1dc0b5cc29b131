/*
 * Describes how a found device is reached: by Bluetooth address, serial port, USB vendor and
 * product ids, network device info, or as a virtual device. Being sealed, callers can match every
 * variant in an exhaustive when. Serial and Usb replace the generated toString so their ids print
 * in hex.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.util.appendHex
import vet.inpulse.miroza.core.util.toHexString

public sealed interface DeviceInterfaceInfo {
  public data class Bluetooth(
    val remoteAddress: RemoteAddress,
    val friendlyName: String?,
    val transport: BluetoothTransport = BluetoothTransport.BR_EDR,
  ) : DeviceInterfaceInfo

  public data class Serial(
    val comPortPath: String,
    val vid: Int?,
    val pid: Int?,
    val fullWindowsPath: String?,
  ) : DeviceInterfaceInfo {
    /**
     * A null vid or pid skips toHexString through the safe call, so the text shows null.
     */
    override fun toString(): String =
      "DeviceInterfaceInfo.Serial(" +
        "comPortPath=$comPortPath, " +
        "vid=${vid?.toHexString()}, " +
        "pid=${pid?.toHexString()}, " +
        "fullWindowsPath=$fullWindowsPath" +
        ")"
  }

  public data class Usb(
    public val vid: Int,
    public val pid: Int,
    public val profiles: Set<UsbProfile>,
  ) : DeviceInterfaceInfo {
    /**
     * vid and pid go through appendHex, while profiles print with the set's own toString.
     */
    override fun toString(): String =
      buildString {
        append("Usb(")
        append("vid=")
        appendHex(vid)
        append(", ")
        append("pid=")
        appendHex(pid)
        append(", ")
        append("profiles=")
        append(profiles)
        append(")")
      }
  }

  public data class Network(
    val deviceInfo: DeviceInfo,
  ) : DeviceInterfaceInfo

  public object Virtual : DeviceInterfaceInfo
}
