/*
 * Contract for finding devices: a Flow of devices over the chosen interfaces and types, plus a
 * Flow of scanner issues per interface.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator.Interface
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

public interface DeviceLocator {
  public fun locateDevices(
    transports: List<Interface>,
    deviceTypes: List<DeviceType>,
  ): Flow<Device>

  public val detectedIssues: Flow<Map<Interface, Set<InterfaceScannerEvent>>>

  /**
   * Failure comes back inside the Result rather than as a thrown error; the interface defaults to
   * native Bluetooth.
   */
  public suspend fun tryToConnectToBluetoothDevice(
    remoteAddress: RemoteAddress,
    operatorInterface: Interface = Interface.BLUETOOTH_NATIVE,
  ): Result<Device>
}
