/*
 * Lists candidate USB serial devices on the desktop and wraps each accepted one in an unopened
 * DesktopUsbSerialOperator. A shared set of excluded COM-port names, edited through the add,
 * remove and clear methods, is consulted for each device when the scan flow is collected. Changes
 * made before collecting therefore take effect.
 */
package vet.inpulse.miroza.desktop.io.usbserial

import java.util.LinkedHashSet

import jssc.SerialPort

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.locator.usb.UsbSerialScanner
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.desktop.util.USBDetectorHelper
import vet.inpulse.shared.log.LoggerInterface

open class DesktopUsbSerialScanner : UsbSerialScanner {

  private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

  override val transport = IOOperator.Interface.USB_SERIAL

  private val _events = MutableSharedFlow<InterfaceScannerEvent>()

  override val events: SharedFlow<InterfaceScannerEvent> = _events

  /**
   * LinkedHashSet keeps insertion order, so the logged set lists names in the order they were
   * added.
   */
  private val excludedComPortNames: AtomicRef<MutableSet<String>> = atomic(LinkedHashSet())

  override fun clearExcludedComPorts() {
    excludedComPortNames.value.clear()
    logger.d { "excluded COM-port list was cleared" }
  }

  override fun addExcludedPort(comPortName: String): Boolean {
    // A duplicate name returns false and leaves the set unchanged.
    val wasAdded = excludedComPortNames.value.add(comPortName)
    logger.d { "Tried to add [$comPortName] to excluded COM-port list ($wasAdded): ${excludedComPortNames.value}" }
    return wasAdded
  }

  override fun removeExcludedPort(comPortName: String): Boolean {
    val wasRemoved = excludedComPortNames.value.remove(comPortName)
    logger.d { "Tried to remove [$comPortName] to excluded COM-port list ($wasRemoved): ${excludedComPortNames.value}" }
    return wasRemoved
  }

  override fun excludedComPorts(): Set<String> {
    // Returns the live set itself, so later edits show through to the caller.
    return excludedComPortNames.value
  }

  override fun findDeviceCandidates(validate: (DeviceInterfaceInfo) -> Boolean): Flow<ScanResult> {
    // Cold flow: the device lookup runs anew on each collection and does nothing until collected.
    return flow {
      USBDetectorHelper.getPossibleSerialDevices().forEach {
        logger.d { "Found serial device: $it" }
        // Exclusion is checked first, so validate is never called for an excluded path.
        if (it.comPortPath !in excludedComPortNames.value && validate(it)) {
          // The operator is created unopened; whoever receives the result must call open().
          val operator = DesktopUsbSerialOperator(SerialPort(it.comPortPath))
          emit(
            ScanResult.Partial(
              operator, it
            )
          )
        }
      }
    }
  }
}
