/*
 * Turns a device into its Bluetooth form on desktop. It takes the first native Bluetooth scanner
 * in the list and asks it for an IO operator at the device's MAC. The device is then converted
 * through that operator. The result is null if the device has no Bluetooth, there is no such
 * scanner or operator, or an exception is thrown.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.hasBluetooth
import vet.inpulse.miroza.core.device.types.toBluetoothDeviceOrNull
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.io.bluetoothNative.DesktopBluetoothNativeScanner
import vet.inpulse.shared.log.LoggerInterface

private val logger: LoggerInterface = mirozaLogModule.getLogger("DEVICE-BT-CONVERTER")

suspend fun convertToBluetoothOrNull(device: Device, scanners: List<InterfaceScanner>): Device? =
  if (!device.hasBluetooth()) null else {
    // Read outside the try, so an exception here reaches the caller.
    val mac = device.deviceInfo.macAddress
    try {
      // Without a native Bluetooth scanner there is nothing to convert with
      val bluetoothScanner =
        scanners.filterIsInstance<DesktopBluetoothNativeScanner>().firstOrNull()
      // With no scanner, the safe calls short-circuit and the result is null.
      val io: IOOperator? = bluetoothScanner?.getIOOperator(RemoteAddress(mac))
      io?.let { device.toBluetoothDeviceOrNull(it) }
    } catch (ex: Exception) {
      // Conversion failures are logged and turned into null, not rethrown.
      logger.e(ex) { "DEVICE-CONVERTER -> failed to convert device" }
      null
    }
  }
